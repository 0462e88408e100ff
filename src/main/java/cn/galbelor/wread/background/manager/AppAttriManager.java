/*
 * Declares the app-wide display settings: a day or night skin, article font and image modes, and
 * two on/off switches. It also declares listener interfaces that an implementation calls when one
 * of these changes. Font and image modes are plain ints whose meaning is left to callers.
 */
package cn.galbelor.wread.background.manager;

public interface AppAttriManager {
	enum SkinModeType{
		Day, Night;
	}
	
	interface OnChangeDataFontListener{
		void changeFontSize();
	}
	
	interface OnChangeImageModeListener{
		void changeImageMode();
	}
	
	interface OnChangeSkinModeListener{
		void changeSkinModeTo(SkinModeType modeType);
	}
	
	interface OnSubscribeArticleCacheSwitchListener{
		void onSubscribeArticleCacheSwitch();
	}
	
	boolean currentSkinIsDayMode();
	boolean isArticleUpdateNotifyEnable();
	boolean isSubscribeArticleCacheEnable();
	
	void changeSkin();
	void changeDataFontMode(int modeFlag);
	void changeDataImageMode(int modeFlag);
	void registerOnChangeFontSizeListener(OnChangeDataFontListener listener);
	void unRegisterOnChangeFontSizeListener(OnChangeDataFontListener listener);
	void registerOnChangeSkinModeListener(OnChangeSkinModeListener reference);
	void unregisterOnChangeSkinModeListener(OnChangeSkinModeListener reference);
	void registerOnChangeImageModeListener(
			OnChangeImageModeListener receiver);
	/**
	 * Takes no argument, unlike the font listener removal, so it clears whichever image-mode
	 * listener is currently set.
	 */
	void unRegisterOnChangeImageModeListener();
	void setOnSubscribeArticleCacheSwitchListener(OnSubscribeArticleCacheSwitchListener listener);
	void switchArticleUpdateNotify();
	void switchSubscribeArticleCache();
	
	int getCurrentDataFontMode();
	int getCurrentDataImageMode();
	int getCurrentSkinTheme();
	SkinModeType getCurrentSkinMode();
}
