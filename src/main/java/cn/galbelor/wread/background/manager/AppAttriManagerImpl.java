/*
 * Keeps display settings in memory, loaded from the common preferences in the constructor and
 * committed back after each change. Skin mode is stored as the int 1 for Day, and any other value
 * is read as Night. Font and image modes are stored exactly as given. Skin listeners live in a
 * set, so several can be registered; the font, image and cache-switch listeners each use a single
 * slot that a new registration replaces. Listeners are called synchronously after the preference
 * write.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;

import java.util.HashSet;

public class AppAttriManagerImpl implements AppAttriManager {
	
    private static final String kKeyArticleUpdateNotifyEnable = "ArticleUpdateNotifyEnable";
    private static final String kKeySubscribeArticleCacheEnable = "SubscribeArticleCacheEnable";
    
    private static final String KEY_SAVE_MODE = "key_save_mode";
    private static final String KEY_HTML_DATA_FONT = "key_html_data_font";
    private static final String KEY_HTML_DATA_IMAGE = "key_html_data_image";
    /**
     * The value 1 decodes to Day in loadDataFromLocal, so with nothing stored the app starts in
     * day mode.
     */
    private static final int kDefaultSkinMode = 1;
	private static final int kDefaultDataFontMode = 2;
	private static final int kDefaultDataImageMode = 3;
	
	private SkinModeType currentSkinMode = SkinModeType.Day;
	private HashSet<OnChangeSkinModeListener> listeners = new HashSet<>();
	private SharedPreferences _prefs;
	
	private int currentDataFontMode;
	private int currentDataImageMode;
	private OnChangeDataFontListener dataFontListener;
	private OnChangeImageModeListener imageModeListener;

	private boolean _isArticleUpdateNotifyEnable;
	private boolean _isSubscribeArticleCacheEnable;
	private OnSubscribeArticleCacheSwitchListener onSubscribeArticleCacheSwitchListener;
	
	public AppAttriManagerImpl() {
		_prefs = AppInstances.getCommonPreference();
		loadDataFromLocal();
	}
	
	private void loadDataFromLocal(){
		int skinModeFlag = _prefs.getInt(KEY_SAVE_MODE, kDefaultSkinMode);
		// Any stored value other than 1 reads back as Night; changeSkin writes 2 for Night.
		if (skinModeFlag == 1) {
			currentSkinMode = SkinModeType.Day;
		}else{
			currentSkinMode = SkinModeType.Night;
		}
		
		currentDataFontMode = _prefs.getInt(KEY_HTML_DATA_FONT, kDefaultDataFontMode);
		currentDataImageMode = _prefs.getInt(KEY_HTML_DATA_IMAGE, kDefaultDataImageMode);
		// Both switches default to enabled when no preference has been saved.
		_isArticleUpdateNotifyEnable = _prefs.getBoolean(kKeyArticleUpdateNotifyEnable, true);
		_isSubscribeArticleCacheEnable = _prefs.getBoolean(kKeySubscribeArticleCacheEnable, true);
	}

	@Override
	public int getCurrentDataFontMode() {
		return currentDataFontMode;
	}
	
	@Override
	public int getCurrentDataImageMode() {
		return currentDataImageMode;
	}
	
	@Override
	public int getCurrentSkinTheme() {
		return getCurrentSkinMode() == SkinModeType.Day ? R.style.DefaultTheme : R.style.NightTheme;
	}

	@Override
	public boolean currentSkinIsDayMode() {
		return SkinModeType.Day == getCurrentSkinMode();
	}
	
	@Override
	public SkinModeType getCurrentSkinMode() {
		return currentSkinMode;
	}

	@Override
	public boolean isArticleUpdateNotifyEnable() {
		return _isArticleUpdateNotifyEnable;
	}

	@Override
	public boolean isSubscribeArticleCacheEnable() {
		return _isSubscribeArticleCacheEnable;
	}
	
	@Override
	public void switchArticleUpdateNotify() {
		_isArticleUpdateNotifyEnable = !_isArticleUpdateNotifyEnable;
		// commit writes synchronously before returning, so the stored value matches the field once
		// the method ends.
		_prefs.edit().putBoolean(kKeyArticleUpdateNotifyEnable, _isArticleUpdateNotifyEnable).commit();
	}
	
	@Override
	public void switchSubscribeArticleCache() {
		_isSubscribeArticleCacheEnable = !_isSubscribeArticleCacheEnable;
		_prefs.edit().putBoolean(kKeySubscribeArticleCacheEnable, _isSubscribeArticleCacheEnable).commit();
		
		// Only the cache switch notifies a listener; toggling the update-notify switch notifies
		// nobody.
		if(null!=onSubscribeArticleCacheSwitchListener){
			onSubscribeArticleCacheSwitchListener.onSubscribeArticleCacheSwitch();
		}
	}

	@Override
	public void changeSkin() {
		currentSkinMode = (currentSkinMode == SkinModeType.Day) ?
				SkinModeType.Night 
				: 
				SkinModeType.Day ;
		// Writes 1 for Day and 2 for Night, matching the decoding in loadDataFromLocal.
		if (currentSkinMode == SkinModeType.Day) {
			_prefs.edit().putInt(KEY_SAVE_MODE, 1).commit();
		}else{
			_prefs.edit().putInt(KEY_SAVE_MODE, 2).commit();
		}
		// HashSet gives no fixed call order, and a listener must not register or unregister from
		// inside this callback while the set is being iterated.
		for (OnChangeSkinModeListener listener : listeners) {
			listener.changeSkinModeTo(currentSkinMode);
		}
	}
	
	@Override
	public void changeDataFontMode(int modeFlag) {
		// Passing the current value again does nothing: nothing is written and no listener is
		// called.
		if (currentDataFontMode != modeFlag) {
			currentDataFontMode = modeFlag;
			_prefs.edit().putInt(KEY_HTML_DATA_FONT, currentDataFontMode).commit();
			
			if (null != dataFontListener) {
				dataFontListener.changeFontSize();
			}
		}
	}
	
	@Override
	public void changeDataImageMode(int modeFlag) {
		if (currentDataImageMode != modeFlag) {
			currentDataImageMode = modeFlag;
			_prefs.edit().putInt(KEY_HTML_DATA_IMAGE, currentDataImageMode).commit();
			
			if (null != imageModeListener) {
				imageModeListener.changeImageMode();
			}
		}
	}

	@Override
	public void registerOnChangeSkinModeListener(OnChangeSkinModeListener reference) {
		// Set semantics mean registering the same listener twice keeps one entry, so it is
		// notified once per change.
		listeners.add(reference);
	}

	@Override
	public void unregisterOnChangeSkinModeListener(OnChangeSkinModeListener reference) {
		listeners.remove(reference);
	}

	@Override
	public void registerOnChangeFontSizeListener(OnChangeDataFontListener listener) {
		// Replaces any previous font listener, so only the last one registered is notified.
		dataFontListener = listener;
	}

	@Override
	public void unRegisterOnChangeFontSizeListener(OnChangeDataFontListener listener) {
		// Empties the slot only when it still holds the listener passed.
		if (dataFontListener == listener) {
			dataFontListener = null;
		}
	}

	@Override
	public void registerOnChangeImageModeListener(OnChangeImageModeListener listener) {
		imageModeListener = listener;
	}

	@Override
	public void unRegisterOnChangeImageModeListener() {
		imageModeListener = null;
	}
	
	@Override
	public void setOnSubscribeArticleCacheSwitchListener(OnSubscribeArticleCacheSwitchListener listener) {
		onSubscribeArticleCacheSwitchListener = listener;
	}
}
