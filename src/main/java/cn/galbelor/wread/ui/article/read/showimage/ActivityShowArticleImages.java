/*
 * A full-screen pager over an article's images, started through open() with all image URLs and the
 * one that was tapped. initData turns each URL into a Picture from the picture manager and finds
 * the starting index. Each page is a ViewZoomAndCover that shows or downloads its Picture, and the
 * counter label follows page changes. Save and share both act on the current page and need its
 * picture to be downloaded first. Save copies the cached file into the save folder and asks the
 * media scanner to index it. Share opens a sheet with two targets and passes the cached bitmap and
 * path to SocialShareManager.
 */
package cn.galbelor.wread.ui.article.read.showimage;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.StringUtil;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;

import java.io.File;
import java.util.ArrayList;

public class ActivityShowArticleImages extends ActivityBase implements ViewPager.OnPageChangeListener, View.OnClickListener, XCEditSheet.OnEditItemSelectedListener{
	
	private ViewPager viewPager;
	private TextView tvPosition;
	private ImageView ivSave, ivShare;
	
	private String mCurImgUrl;
	private String[] mImgUrls;
	private int mCurIndex;

	/**
	 * Intent extra keys written by open and read back in initData.
	 */
	private final static String mKeyImgUrls = "key_img_urls", mKeyCurImgUrl = "key_cur_img_url";
	/**
	 * Item tags given to the share sheet and matched again in onEditItemSelected.
	 */
	private final int kTagWXCircle = 1, kTagWX = 2; 

	public static void open(Activity activity, String[] imgUrls, String curImgUrl){
		Intent intent = new Intent(activity, ActivityShowArticleImages.class);
		intent.putExtra(mKeyImgUrls, imgUrls);
		intent.putExtra(mKeyCurImgUrl, curImgUrl);
		activity.startActivity(intent);
	}
	public ActivityShowArticleImages(){
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_show_article_images;
	}
	
	/**
	 * Parallel to mImgUrls: slot i holds the Picture for mImgUrls[i], so one pager position
	 * indexes both.
	 */
	private ArrayList<Picture> mPics = new ArrayList<Picture>();
	@Override
	protected boolean initData() {
		boolean res = true;
		mCurImgUrl = getIntent().getExtras().getString(mKeyCurImgUrl);
		mImgUrls = getIntent().getExtras().getStringArray(mKeyImgUrls);
		
		if (mCurImgUrl != null && mImgUrls != null) {
			for (int i=0; i<mImgUrls.length; i++) {
				Picture pic = AppInstances.getPictureManager().getPicture(mImgUrls[i]);
				mPics.add(pic);
				if (mImgUrls[i].equals(mCurImgUrl)) {
					mCurIndex = i;
				}
			}
		} else {
			res = false;
		}
		
		return res;
	}
	
	@Override
	protected void getViews() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		ivSave = (ImageView) findViewById(R.id.ivSave);
		ivShare = (ImageView) findViewById(R.id.ivShare);
	}
	
	@Override
	protected void initViews() {
		viewPager.setAdapter(new MyAdapter());
		viewPager.setCurrentItem(mCurIndex);
		viewPager.setOnPageChangeListener(this);
		viewPager.setEnabled(false);
		// Evaluated left to right, so the int addition happens before string joining: index 1 of 3
		// pictures shows "2/3".
		tvPosition.setText(mCurIndex+1 + "/" + mPics.size());
	}
	
	@Override
	protected void registerListeners() {
		ivSave.setOnClickListener(this);
		ivShare.setOnClickListener(this);
	}
	
	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType modeTo) {
		
	}
	
	@Override
	public void onPageScrolled(int index, float positionOffset,
			int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int index) {
		tvPosition.setText(index+1 + "/" + mPics.size());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	@Override
	public void onClick(View v) {
		int index = viewPager.getCurrentItem();
		
		switch (v.getId()) {
		case R.id.ivSave:{
			String savePicUrl = mImgUrls[index];
			// The name is the first 16 hex characters of the URL's MD5, so the same image always
			// maps to the same save path.
			String picName = StringUtil.toMD5Hex(savePicUrl).substring(0, 16);
			String savePath = AppInstances.getPathManager().getSavePicUrl() + picName + ".jpg";
			if (mPics.get(index).isDownloaded()) {
				FileEx.CopyFile(new File(mPics.get(index).cachePath()), new File(savePath));
				ToastUtil.showLENGTH_SHORT("图片已保存到" + savePath);
				String[] paths = new String[]{savePath};
				// Asks the media scanner to index the new file so gallery apps can list it.
				MediaScannerConnection.scanFile(this, paths, null, null);
			}else {
				ToastUtil.showLENGTH_SHORT("稍等加载成功再保存!");
			}
		}break;
		case R.id.ivShare:{
			if (mPics.get(index).isDownloaded()) {
				showShareView();
			}else {
				ToastUtil.showLENGTH_SHORT("图片未加载成功,不能分享。!");
			}
		}break;
		}
	}
	
	private void showShareView(){
		String title = "分享给好友";
		ArrayList<XCEditSheet.Item> items = new ArrayList<XCEditSheet.Item>();
		items.add(new XCEditSheet.Item(kTagWXCircle, R.drawable.wx_circle_logo, "微信朋友圈"));
		items.add(new XCEditSheet.Item(kTagWX, R.drawable.wx_logo, "微信好友"));
		boolean isDaymode = AppInstances.getAppAttriManager().currentSkinIsDayMode();
		XCEditSheet.show(this, title, items, this, isDaymode);
	}
	@Override
	public void onEditItemSelected(int tag) {
		int index = viewPager.getCurrentItem();
		Picture pic = mPics.get(index);
		String title = this.getString(R.string.app_name);
		String content = "这张图片太有趣了！" ;
		SocialShareManager socialShareManager = AppInstances.getSocialShareManager();
		switch (tag) {
		case kTagWX:{
			socialShareManager.shareImage(false, title, content, pic.getBitmap(), pic.cachePath());
		}break;
		case kTagWXCircle:{
			socialShareManager.shareImage(true, title, content, pic.getBitmap(), pic.cachePath());
		}break;
		}
	}
	
	/**
	 * Builds a new ViewZoomAndCover for each position and removes it on destroy. isViewFromObject
	 * compares identity because instantiateItem returns the view itself as the key.
	 */
	public class MyAdapter extends PagerAdapter{

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewZoomAndCover view = new ViewZoomAndCover(ActivityShowArticleImages.this);
			view.setPicture(mPics.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return mPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
		
	}
}
