/*
 * Shows the pictures named by a list of ids in a swipeable pager, starting at the page of the
 * clicked id. initData resolves each id to a large web Picture through the picture manager.
 * initViews builds the pager and the share sheets from those lists. Each page is a
 * ViewZoomAndCover that loads its own picture. The save button copies the current picture's cached
 * file into the save directory, and the share button opens a day or night sheet whose item tag
 * picks the WeChat target, with results reported through _snsPostListener.
 */
package cn.galbelor.wread.ui.read.showimage;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDEditSheet;
import cn.galbelor.wread.ui.widget.SDEditSheetNight;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.util.ArrayList;

/**
 * 文章中图片的预览
 */
public class ActivityShowArticleImages extends ActivityBase
        implements ViewPager.OnPageChangeListener, View.OnClickListener, SDEditSheet.OnEditItemSelectedListener {
    /**
     * 外部调用类封装
     */
    private static long sClickPicID;
    /**
     * Hand-off list for the next instance, set by open and cleared in initData.
     */
    private static ArrayList<Long> sPicIDs;
    /**
     * Intent extra keys; open writes them and initData reads them back, so both must use these
     * constants.
     */
    private static final String EXTRA_CLICK_PIC_ID = "clickPicID";
    private static final String EXTRA_PIC_IDS = "picIDs";

    /**
     * Id of the tapped picture; it selects the starting page in initData.
     */
    private long _clickPicID;
    private ArrayList<Long> _picIDs;
    /**
     * Page of the clicked id in _picIDs; it stays 0 when the id isn't in the list.
     */
    private int _index;
    /**
     * Filled index-for-index with _picIDs, so one pager position addresses both lists.
     */
    private ArrayList<Picture> _pics;

    private ViewPager viewPager;
    private TextView tvPosition;
    private ImageView ivSave;
    private ImageView ivShare;

    private SDEditSheet sheet;
    private SDEditSheetNight sheetNight;

    /**
     * 点击单个编辑条目
     */
    private final int TAG_WX = 1;
    /**
     * Tags given to both sheets in initViews and returned by onEditItemSelected; the two values
     * must differ so the switch can tell the targets apart.
     */
    private final int TAG_CIRCLE = 2;

    private SocialShareManager _socialShareManager;

    /**
     * 开启一个activity显示图片
     *
     * @param activity
     */
    public static void open(Activity activity, long clickID, ArrayList<Long> picIDs) {
        // The arguments pass through static fields and the Intent. initData clears the static
        // fields; the Intent extras let a recreated instance restore the same pictures.
        sClickPicID = clickID;
        sPicIDs = picIDs;
        Intent intent = new Intent(activity, ActivityShowArticleImages.class);
        intent.putExtra(EXTRA_CLICK_PIC_ID, clickID);
        intent.putExtra(EXTRA_PIC_IDS, picIDs);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_article_images;
    }

    public ActivityShowArticleImages() {
        _picIDs = new ArrayList<>();
        _pics = new ArrayList<>();
    }

    @Override
    protected boolean initData() {
        // The static fields are cleared as soon as they are read. The Intent extras are used
        // when present, so a recreated instance still finds its picture list.
        _clickPicID = getIntent().getLongExtra(EXTRA_CLICK_PIC_ID, sClickPicID);
        // Unchecked cast; the extra is written by open as an ArrayList<Long>.
        _picIDs = getIntent().hasExtra(EXTRA_PIC_IDS)
                ? (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_PIC_IDS) : sPicIDs;
        sClickPicID = 0;
        sPicIDs = null;
        // Neither the Intent nor the static field gave a list, so there is nothing to page
        // through.
        if (_picIDs == null) {
            return false;
        }

        for (int i = 0; i < _picIDs.size(); i++) {
            // One Picture per id keeps _pics aligned with _picIDs, which onClick relies on to name
            // the saved file.
            Picture pic = AppInstances.getPictureManager().getPicture(Picture.Type.kWebPicBig, _picIDs.get(i));
            _pics.add(pic);

            // Every match overwrites _index, so with a duplicate id the last occurrence becomes
            // the start page.
            if (_clickPicID == _picIDs.get(i)) {
                _index = i;
            }
        }

        _socialShareManager = AppInstances.getsSocialShareManager();
        _socialShareManager.mController.getConfig().closeToast();

        return true;
    }

    @Override
    protected void getViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        ivSave = (ImageView) findViewById(R.id.ivSave);
        ivShare = (ImageView) findViewById(R.id.ivShare);

        sheet = new SDEditSheet(this, this, "分享给好友");
        sheetNight = new SDEditSheetNight(this, this, "分享给好友");
    }

    @Override
    protected void initViews() {
        // The adapter must be set before setCurrentItem, or the page to jump to doesn't exist yet.
        viewPager.setAdapter(new MyAdapter());
        viewPager.setCurrentItem(_index);
        // The listener is attached after the jump, so the first label is set by hand on the next
        // lines, e.g. _index 2 of 5 pictures shows "3/5".
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        tvPosition.setText((_index + 1) + "/" + _pics.size());

        // Both sheets get the same tags, so onEditItemSelected handles either one the same way.
        sheet.addEditItem("微信朋友圈", R.drawable.wx_circle_logo, TAG_CIRCLE, false);
        sheet.addEditItem("微信好友", R.drawable.wx_logo, TAG_WX, false);

        sheetNight.addEditItem("微信朋友圈", R.drawable.wx_circle_logo_night, TAG_CIRCLE, false);
        sheetNight.addEditItem("微信好友", R.drawable.wx_logo_night, TAG_WX, false);
    }

    @Override
    protected void registerListeners() {
        ivSave.setOnClickListener(this);
        ivShare.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position is zero-based, so 1 is added for display, e.g. position 0 of 4 shows "1/4".
        tvPosition.setText((position + 1) + "/" + _pics.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds a new ViewZoomAndCover per page and returns the view itself as the page key, which is
     * why isViewFromObject compares identity and destroyItem just removes that view.
     */
    public class MyAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewZoomAndCover zoomAndCover = new ViewZoomAndCover(ActivityShowArticleImages.this);
            zoomAndCover.setPicture(_pics.get(position));
            container.addView(zoomAndCover);

            return zoomAndCover;
        }

        @Override
        public int getCount() {
            return _pics.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // The current page indexes both _picIDs (for the file name) and _pics (for the cached
        // file).
        int position = viewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.ivSave:
                // Target path is the save directory plus the id plus ".jpg", e.g. id 42 gives
                // "<save dir>42.jpg".
                String path = AppInstances.getPathManager().getSavePicUrl() + String.valueOf(_picIDs.get(position)) + ".jpg";
                if (_pics.get(position).isDownloaded()) {
                    FileEx.CopyFile(new File(_pics.get(position).cachePath()), new File(path));
                    ToastUtil.showLENGTH_SHORT("图片已保存到" + path);
                    String[] paths = {path};
                    // Asks the media scanner to index the copied file so it appears to other apps.
                    MediaScannerConnection.scanFile(this, paths, null, null);
                } else {
                    ToastUtil.showLENGTH_SHORT("稍等加载成功再保存!");
                }
                break;
            case R.id.ivShare:
                // Sharing passes the picture's bitmap in onEditItemSelected, so the sheet is only
                // offered once the picture is downloaded.
                if (_pics.get(position).isDownloaded()) {
                    if (_appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
                        sheetNight.show();
                    } else {
                        sheet.show();
                    }
                } else {
                    ToastUtil.showLENGTH_SHORT("图片未加载成功,不能分享。!");
                }
                break;
        }
    }

    /**
     * 分享回调
     */
    private SocializeListeners.SnsPostListener _snsPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            // Code 200 shows success, 40000 shows nothing, and any other code shows failure.
            if (eCode == 200) {
                ToastUtil.showLENGTH_SHORT("分享成功");
            } else if (eCode == 40000) {
            } else {
                ToastUtil.showLENGTH_SHORT("分享失败");
            }
        }
    };

    @Override
    public void onEditItemSelected(int tag) {
        // Shares whatever page is current when the sheet item is picked.
        Picture picture = _pics.get(viewPager.getCurrentItem());
        _socialShareManager.setShareImageData(this, "微读", picture.getBitmap());
        switch (tag) {
            case TAG_WX:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.WEIXIN, _snsPostListener);
                break;
            case TAG_CIRCLE:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, _snsPostListener);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A sheet that consumes the back press stops it here; the || means the night sheet is
        // asked only when the day sheet declines.
        if (sheet.onBackPressed() || sheetNight.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }
}
