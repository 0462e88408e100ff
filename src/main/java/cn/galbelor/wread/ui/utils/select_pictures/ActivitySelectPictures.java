/*
 * Lets the user pick device images from a grid that is filtered by folder, and returns the chosen
 * file paths to the calling activity. A LoadPictureTask runs in the background and reports every
 * picture and folder bucket through onLoadPictureFinish. The activity then adds a synthetic "all
 * pictures" bucket and fills two adapters: a grid of PictureView cells and a catalog list of
 * PictureCatalogItem rows shown in an overlay. Both cell types fetch thumbnails through one shared
 * AsyncThumbnailLoader, and grid bitmaps are kept in a soft-reference cache keyed by media ID.
 * Selection is kept as a list of paths, and onConfirm returns that list only when it is non-empty.
 */
package cn.galbelor.wread.ui.utils.select_pictures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.image.AsyncThumbnailLoader;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivitySelectPictures extends ActivityBase implements View.OnClickListener, LoadPictureTask.LoadPictureListener, AdapterView.OnItemClickListener {

    /**
     * The same extra key carries the preselected paths into the activity and the chosen paths back
     * out in the result intent built by onConfirm.
     */
    public static final String kKeySelectedPictures = "pics";
    public static final String kKeyPictureSelectType = "kKeyPictureSelectType";
    private static final int kRequestCodeTakePhoto = 1;
    /**
     * Marks the synthetic bucket that onLoadPictureFinish inserts at the head of the bucket list,
     * and is the initial value of _selectedBucketID.
     */
    public static final int kAllPictureBucketID = -1;
    public static final String kAllPictureBucketName = "全部照片";


    /**
     * Open ActivitySelectPictures
     *
     * @param act                    host activity
     * @param selectedPictures       already selected pictures
     * @param requestCode            request code for the result
     * @param pictureSelectType      selection mode
     */
    public static void open(Activity act, ArrayList<String> selectedPictures, int requestCode, PictureSelectType pictureSelectType) {
        // The result comes back in the caller's onActivityResult under kKeySelectedPictures, as an
        // ArrayList of file paths.
        Intent intent = new Intent(act, ActivitySelectPictures.class);
        intent.putExtra(kKeySelectedPictures, selectedPictures);
        intent.putExtra(kKeyPictureSelectType, pictureSelectType);
        act.startActivityForResult(intent, requestCode);
    }

    private TextView viewSelectCatalog;
    private GridView viewPictures;
    private TextView textConform;
    private LinearLayout bottomBar;
    /**
     * Paths of the chosen pictures, kept in click order; contains() against these paths decides
     * every cell's checked state.
     */
    private ArrayList<String> _selectedPictures = new ArrayList<String>();
    private ArrayList<LoadPictureTask.Picture> _allPictures = new ArrayList<LoadPictureTask.Picture>();
    /**
     * Backs the catalog list; once loading finishes, index 0 holds the synthetic all-pictures
     * bucket whenever any picture exists.
     */
    private ArrayList<LoadPictureTask.Bucket> _allBuckets = new ArrayList<LoadPictureTask.Bucket>();
    private LoadPictureTask _loadPictureTask;
    private PictureCatalogsView viewPictureCatalogs;
    private int _selectedBucketID = kAllPictureBucketID;
    /**
     * The subset of _allPictures in the current bucket; PictureGridAdapter reads positions
     * directly from this list.
     */
    private ArrayList<LoadPictureTask.Picture> _selectedBucketPictures = new ArrayList<>();
    private AsyncThumbnailLoader _thumbnailLoader;
    /**
     * Soft references let the garbage collector reclaim thumbnails under memory pressure, and
     * getFromCache then returns null, so the thumbnail is loaded again.
     */
    private HashMap<Long, SoftReference<Bitmap>> _caches = new HashMap<Long, SoftReference<Bitmap>>();
    private PictureGridAdapter _pictureGridAdapter;
    private CatalogListAdapter _catalogListAdapter;
    private String _takePhotoPath;
    /**
     * The single view reused for grid position 0, shared across every bucket switch.
     */
    private View vFirstGridViewItem;
    private PictureSelectType _pictureSelectType = PictureSelectType.kDefault;

    /**
     * 照片选择的类型。当单张图片的时候，只能点击后进入指定的activity，当有多张需要选择的时候，要有一个确定按钮..
     */
    public static enum PictureSelectType {
        kDefault,
        kOneImage
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the background query and the thumbnail loader once super.onCreate has returned.
        loadPicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the picture query if it is still running, then shuts down the thumbnail worker
        // before the cached bitmaps are freed.
        _loadPictureTask.cancel(true);
        _thumbnailLoader.close();
        // Recycles only the bitmaps whose soft references have not been cleared yet; cleared
        // entries hold nothing to free.
        for (SoftReference<Bitmap> ref : _caches.values()) {
            Bitmap bmp = ref.get();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        _caches.clear();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_pictures;
    }

    @Override
    protected boolean initData() {
        // A missing extra leaves the type null, and the kOneImage comparisons elsewhere then fall
        // through to the multi-select behaviour.
        _pictureSelectType = (PictureSelectType) getIntent().getSerializableExtra(kKeyPictureSelectType);
        ArrayList<String> pics = getIntent().getStringArrayListExtra(kKeySelectedPictures);
        if (pics != null) {
            // The intent's list is used directly as the selection, so preselected paths show up
            // checked in the grid.
            _selectedPictures = pics;
        }
        return true;
    }


    @Override
    protected void getViews() {
        viewSelectCatalog = (TextView) findViewById(R.id.viewSelectCatalog);
        viewPictures = (GridView) findViewById(R.id.viewPictures);
        textConform = (TextView) findViewById(R.id.textConform);
        // The catalog overlay is built in code and starts GONE; toggleSelectCatalogView switches
        // it between VISIBLE and INVISIBLE from then on.
        viewPictureCatalogs = new PictureCatalogsView(this);
        viewPictureCatalogs.setVisibility(View.GONE);
        bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);

        // Single-image mode has no confirm bar, so the grid's bottom margin is removed to let it
        // fill that space; the cast assumes the grid sits inside a FrameLayout.
        if (_pictureSelectType == PictureSelectType.kOneImage) {
            bottomBar.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPictures.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        viewPictureCatalogs.setLayoutParams(lp);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);

        // Added as the root view's last child, over the full area, so the overlay can cover the
        // grid when it is shown.
        rootView.addView(viewPictureCatalogs);
    }

    @Override
    protected void initViews() {
        updateTextConform();
        initViewPictures();
        _catalogListAdapter = new CatalogListAdapter();
        viewPictureCatalogs.listCatalog.setAdapter(_catalogListAdapter);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType type) {
    }

    @Override
    protected void changeRootViewBGBy(AppAttriManager.SkinModeType skinModeType) {
        if (skinModeType == AppAttriManager.SkinModeType.Day) {
            mRootView.setBackgroundColor(Color.parseColor("#d8d8d8"));
        } else if (skinModeType == AppAttriManager.SkinModeType.Night) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_22));
        }
    }

    private void updateTextConform() {
        if (_selectedPictures.isEmpty()) {
            textConform.setText("确定");
        } else {
            // Puts the selection count in parentheses after the label, for example three paths
            // give the label followed by "(3)".
            textConform.setText("确定(" + _selectedPictures.size() + ")");
        }
    }

    private void initViewPictures() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int columns = 3;
        int topSpace = AndroidPlatformUtil.dpToPx(6, this);
        int picSpace = AndroidPlatformUtil.dpToPx(4, this);
        // Two spacings sit between three columns. If widthPixels is 1081 and picSpace is 12, then
        // picWidth = (1081 - 24) / 3 = 352, with the remainder dropped.
        int picWidth = (dm.widthPixels - picSpace * 2) / columns;
        // the last column takes the remaining width
        int picRightWidth = dm.widthPixels - (picWidth + picSpace) * 2;
        viewPictures.setNumColumns(columns);
        viewPictures.setVerticalSpacing(picSpace);
        viewPictures.setHorizontalSpacing(picSpace);
        _pictureGridAdapter = new PictureGridAdapter(columns, topSpace, picWidth, picRightWidth);
        viewPictures.setAdapter(_pictureGridAdapter);
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.viewBack).setOnClickListener(this);
        textConform.setOnClickListener(this);
        viewSelectCatalog.setOnClickListener(this);
        viewPictureCatalogs.listCatalog.setOnItemClickListener(this);
    }

    private void loadPicture() {
        // The progress HUD stays up until onLoadPictureFinish dismisses it.
        SDProgressHUD.showProgressHUB(this, true);
        _loadPictureTask = new LoadPictureTask(getContentResolver(), this);
        // From API 11 a plain execute() runs on a serial executor, so the thread pool is used to
        // keep the query from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            _loadPictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            _loadPictureTask.execute();
        }
        // One loader instance serves both the grid cells and the catalog rows; each listener
        // checks its tag, so late results for views that were rebound are ignored.
        _thumbnailLoader = new AsyncThumbnailLoader(getContentResolver());
        _thumbnailLoader.start();
    }

    @Override
    public void onLoadPictureFinish(ArrayList<LoadPictureTask.Picture> pictures, ArrayList<LoadPictureTask.Bucket> buckets) {
        SDProgressHUD.dismiss(this);
        _allPictures = pictures;
        _allBuckets = buckets;
        // The synthetic bucket takes the first picture as its cover and the full count. It is only
        // added when at least one picture exists, so an empty device gives an empty catalog.
        if (!_allPictures.isEmpty()) {
            LoadPictureTask.Picture firstPicture = _allPictures.get(0);
            LoadPictureTask.Bucket allPictureBucket = new LoadPictureTask.Bucket();
            allPictureBucket.bucketID = kAllPictureBucketID;
            allPictureBucket.displayName = kAllPictureBucketName;
            allPictureBucket.count = _allPictures.size();
            allPictureBucket.latestMediaID = firstPicture.mediaID;
            allPictureBucket.latestMediaPath = firstPicture.path;
            _allBuckets.add(0, allPictureBucket);
        }
        if (_allBuckets.isEmpty()) {
            // With no buckets the title arrow is removed, which matches onClick refusing to open
            // the catalog.
            viewSelectCatalog.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Copies the list rather than sharing it, because onItemClick later clears
        // _selectedBucketPictures in place and _allPictures must stay whole.
        _selectedBucketPictures = new ArrayList<LoadPictureTask.Picture>(_allPictures);
        _pictureGridAdapter.notifyDataSetChanged();
        _catalogListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewSelectCatalog: {
                // Opening an empty catalog is blocked; the overlay would show no rows.
                if (!_allBuckets.isEmpty()) {
                    toggleSelectCatalogView();
                }
                break;
            }
            case R.id.textConform: {
                onConfirm();
                break;
            }
            case R.id.viewBack:
                onBackPressed();
                break;
            default: {
                break;
            }
        }
    }

    private void toggleSelectCatalogView() {
        if (viewPictureCatalogs.getVisibility() == View.VISIBLE) {
            viewPictureCatalogs.setVisibility(View.INVISIBLE);
            viewSelectCatalog.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
        } else {
            viewPictureCatalogs.setVisibility(View.VISIBLE);
            viewSelectCatalog.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case kRequestCodeTakePhoto: {
                    // The path comes from takePhotoPath, which fixes the value on its first call,
                    // so the scanned file and the added path are the same string.
                    String[] paths = new String[] { takePhotoPath() };
                    MediaScannerConnection.scanFile(this, paths, null, null);
                    // In single-image mode the photo replaces any earlier choice; in both modes
                    // onConfirm then finishes at once, because the list is non-empty.
                    if (PictureSelectType.kOneImage == _pictureSelectType) {
                        _selectedPictures.clear();
                    }
                    _selectedPictures.add(takePhotoPath());
                    onConfirm();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onConfirm() {
        // With nothing selected the activity stays open and only shows a toast; no result is set.
        if (_selectedPictures.size() > 0) {
            Intent data = new Intent();
            data.putExtra(kKeySelectedPictures, _selectedPictures);
            setResult(RESULT_OK, data);
            finish();
        }else{
            ToastUtil.showLENGTH_SHORT("你还没有选择照片哦");
        }
    }

    private boolean checkIsCanAdd() {
        return true;
    }

    private String takePhotoPath() {
        // The path is created on the first call and reused afterwards, for example <external
        // storage>/DCIM/Camera/<current millis>.jpg. mkdirs makes sure the Camera folder exists.
        if (_takePhotoPath == null) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                File file = new File(dir.getPath() + "/DCIM/Camera");
                file.mkdirs();
                _takePhotoPath = file.getPath() + "/" + System.currentTimeMillis() + ".jpg";
            } else {
                // Falls back to the application's external cache directory when external storage
                // reports no directory.
                _takePhotoPath = AppController.instance().getExternalCacheDir().getPath() + "/" + System.currentTimeMillis() + ".jpg";
            }
        }
        return _takePhotoPath;
    }

    private Bitmap getFromCache(long mediaId) {
        Bitmap bmp = null;
        SoftReference<Bitmap> ref = _caches.get(mediaId);
        if (ref != null) {
            bmp = ref.get();
        }
        return bmp;
    }

    private void addToCache(long mediaId, Bitmap bmp) {
        _caches.put(mediaId, new SoftReference<Bitmap>(bmp));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Any row click closes the overlay; choosing the bucket that is already current does
        // nothing more.
        toggleSelectCatalogView();
        // Positions line up with _allBuckets because CatalogListAdapter shows that list in the
        // same order.
        LoadPictureTask.Bucket bucket = _allBuckets.get(position);
        if (_selectedBucketID != bucket.bucketID) {
            viewSelectCatalog.setText(bucket.displayName);
            _selectedBucketID = bucket.bucketID;
            if (kAllPictureBucketID == _selectedBucketID) {
                // A fresh copy is used here for the same reason as in onLoadPictureFinish: the
                // filter branch below clears this list in place.
                _selectedBucketPictures = new ArrayList<LoadPictureTask.Picture>(_allPictures);
            } else {
                _selectedBucketPictures.clear();
                for (LoadPictureTask.Picture picture : _allPictures) {
                    if (picture.bucketID == _selectedBucketID) {
                        _selectedBucketPictures.add(picture);
                    }
                }
            }
            // The catalog is refreshed too, so the highlight moves to the newly chosen row.
            _catalogListAdapter.notifyDataSetChanged();
            _pictureGridAdapter.notifyDataSetChanged();
        }
    }

    private class PictureGridAdapter extends BaseAdapter {

        private final int TYPE_FIRST = 0;
        private final int TYPE_OTHER = 1;
        private int _picWidth;
        private int _topSpace;
        private int _numColumns;
        private int _rightPicWidth;

        public PictureGridAdapter(int column, int topSpace, int width, int rightPicWidth) {
            _numColumns = column;
            _topSpace = topSpace;
            _picWidth = width;
            _rightPicWidth = rightPicWidth;
        }

        @Override
        public int getCount() {
            // The grid has no camera cell or header; every position maps one-to-one to a picture
            // in the current bucket.
            return _selectedBucketPictures.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets its own view type, so GridView never hands the dedicated first view
            // to another position or recycles another view into slot 0.
            return position == 0 ? TYPE_FIRST : TYPE_OTHER;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View cellView = null;
            PictureView pictureView = null;
            // the first cell keeps its own view instead of a recycled one
            if (getItemViewType(position) == TYPE_FIRST) {
                // The convertView is ignored for position 0; the same PictureView is always
                // returned, and setData's identity check means its thumbnail is only reloaded when
                // the first picture changes.
                if (vFirstGridViewItem == null) {
                    vFirstGridViewItem = new PictureView(ActivitySelectPictures.this);
                }
                cellView = vFirstGridViewItem;
            } else if (TYPE_OTHER == getItemViewType(position)) {
                if (v != null) {
                    cellView = v;
                } else {
                    cellView = new PictureView(ActivitySelectPictures.this);
                }
            }
            pictureView = (PictureView) cellView;
            pictureView.setData(_selectedBucketPictures.get(position));
            int topSpace = 0;
            // Only the first row (positions 0 to 2 with three columns) gets top padding, which
            // separates the grid from the top edge.
            if (position / _numColumns == 0) {
                topSpace = _topSpace;
            }
            cellView.setPadding(0, topSpace, 0, 0);
            int picWidth = _picWidth;
            // Positions 2, 5, 8 and so on are the right column, and they take the width that
            // absorbed the rounding remainder.
            if ((position + 1) % _numColumns == 0) {
                picWidth = _rightPicWidth;
            }
            int picHeight;
            // The height always uses the regular width, so right-column cells can be a pixel wider
            // than tall. First-row cells are taller by the padding, for example 352 + 18.
            picHeight = _picWidth + topSpace;
            ViewGroup.LayoutParams lp = cellView.getLayoutParams();
            // New layout params are only set when the size actually changes, which avoids extra
            // layout passes while scrolling.
            if (lp == null || picWidth != lp.width || picHeight != lp.height) {
                lp = new AbsListView.LayoutParams(picWidth, picHeight);
                cellView.setLayoutParams(lp);
            }
            return cellView;
        }

    }

    private class PictureView extends FrameLayout implements AsyncThumbnailLoader.AsyncThumbnailLoaderListener {
        private View viewPictureFlag;
        private LoadPictureTask.Picture _picture;
        private ImageView imgPicture;
        private ImageView maskIv;

        public PictureView(Context context) {
            super(context);
            imgPicture = new ImageView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imgPicture.setLayoutParams(lp);
            imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imgPicture);
            maskIv = new ImageView(context);
            ViewGroup.LayoutParams lpcontent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A full-size overlay drawn above the thumbnail marks a selected cell; it is shown or
            // hidden alongside the corner flag.
            maskIv.setImageResource(R.drawable.icon_selected_img_mask);
            maskIv.setVisibility(INVISIBLE);
            maskIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(maskIv, lpcontent);

            viewPictureFlag = new ImageView(context);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int marginV = getResources().getDimensionPixelSize(R.dimen.divide_space_5);
            lp.rightMargin = marginV;
            lp.topMargin = marginV;
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            viewPictureFlag.setLayoutParams(lp);
            // The flag's drawable follows its selected state, which is how the checked look is
            // switched on and off.
            viewPictureFlag.setBackgroundResource(R.drawable.selector_picture_flag_selector);
            addView(viewPictureFlag);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 单个图片的选择
                    if (_pictureSelectType == PictureSelectType.kOneImage) {
                        _selectedPictures.clear();
                        _selectedPictures.add(_picture.path);
                        onConfirm();
                        // 多个图片的选择
                    } else {
                        // Clicking a picture again unselects it; a new path is only added when
                        // checkIsCanAdd allows it, and otherwise the click leaves the view
                        // untouched.
                        if (_selectedPictures.contains(_picture.path)) {
                            _selectedPictures.remove(_picture.path);
                        } else if (checkIsCanAdd()) {
                            _selectedPictures.add(_picture.path);
                        } else {
                            return;
                        }
                        // The mask and flag flip from the flag's old state. That state was set
                        // from the selection list in setData, so they stay in step with the list
                        // that was just changed.
                        maskIv.setVisibility(viewPictureFlag.isSelected() ? INVISIBLE : VISIBLE);
                        viewPictureFlag.setSelected(!viewPictureFlag.isSelected());
                        updateTextConform();
                    }
                }
            });
        }

        public void setData(LoadPictureTask.Picture picture) {
            // Rebinding the same Picture object is skipped, so scrolling back over a cell does not
            // restart its load or reset its state.
            if (_picture != picture) {
                // Cancels the pending load for the picture this recycled view showed before, so
                // its work is dropped; on a view's first bind _picture is still null.
                _thumbnailLoader.cancelLoad(_picture);
                _picture = picture;
                if (picture != null) {
                    Bitmap bmp = getFromCache(picture.mediaID);
                    // Setting a null bitmap on a cache miss clears the previous picture's
                    // thumbnail while the new one loads.
                    imgPicture.setImageBitmap(bmp);
                    if (bmp == null) {
                        _thumbnailLoader.load(picture, true, picture.mediaID, picture.path, this);
                    }
                    viewPictureFlag.setVisibility(VISIBLE);
                    viewPictureFlag.setSelected(_selectedPictures.contains(picture.path));
                    maskIv.setVisibility(_selectedPictures.contains(picture.path) ? VISIBLE : GONE);
                    // Single-image mode hides the corner flag on unselected cells, and shows it
                    // only on the one path already selected.
                    if (_pictureSelectType == PictureSelectType.kOneImage) {
                        hidePictureSelectFlag();
                        if (_selectedPictures.contains(picture.path)) {
                            viewPictureFlag.setVisibility(VISIBLE);
                            viewPictureFlag.setSelected(_selectedPictures.contains(picture.path));
                            maskIv.setVisibility(_selectedPictures.contains(picture.path) ? VISIBLE : GONE);
                        }
                    }
                }
            }
        }

        public void hidePictureSelectFlag() {
            viewPictureFlag.setVisibility(View.GONE);
        }

        @Override
        public void onThumbnailLoadFinish(Object tag, Bitmap bmp) {
            // A loaded bitmap is cached even if the view has since been rebound, so the next bind
            // of that picture finds it right away.
            if (bmp != null) {
                LoadPictureTask.Picture picture = (LoadPictureTask.Picture) tag;
                addToCache(picture.mediaID, bmp);
                // 如果现在还是这个图片
                if (_picture == tag) {
                    imgPicture.setImageBitmap(bmp);
                }
            }
        }
    }

    private class CatalogListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return _allBuckets.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position through onItemClick, so a constant ID is enough
            // here.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            PictureCatalogItem item = null;
            if (v != null) {
                // Every row view this adapter creates is a PictureCatalogItem, so the recycled
                // view can be cast directly.
                item = (PictureCatalogItem) v;
            } else {
                item = new PictureCatalogItem(ActivitySelectPictures.this);
            }
            item.setData(_allBuckets.get(position));
            return item;
        }

    }

    private class PictureCatalogItem extends LinearLayout implements AsyncThumbnailLoader.AsyncThumbnailLoaderListener {
        ImageView imgThumbnail;
        TextView textCatalogName;
        TextView textPictureCount;
        private LoadPictureTask.Bucket _bucket;

        public PictureCatalogItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_picture_catalog_item, this, true);
            imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
            textCatalogName = (TextView) findViewById(R.id.textCatalogName);
            textPictureCount = (TextView) findViewById(R.id.textPictureCount);
        }

        public void setData(LoadPictureTask.Bucket bucket) {
            _bucket = bucket;
            imgThumbnail.setImageBitmap(null);
            // Catalog covers skip the bitmap cache and start a fresh load on each bind; the bucket
            // object is the tag onThumbnailLoadFinish compares against.
            _thumbnailLoader.load(_bucket, true, bucket.latestMediaID, bucket.latestMediaPath, this);
            textCatalogName.setText(_bucket.displayName);
            textPictureCount.setText("(" + _bucket.count + ")");
            // The current bucket gets a fixed pressed colour; other rows use a selector so they
            // react to touch.
            if (_selectedBucketID == _bucket.bucketID) {
                setBackgroundResource(R.color.bg_picture_catalog_pressed);
            } else {
                setBackgroundResource(R.drawable.picture_catalog_selector);
            }

        }

        @Override
        public void onThumbnailLoadFinish(Object tag, Bitmap bmp) {
            // Ignores results that arrive after the row has been rebound to another bucket, then
            // rounds the corners by 3dp before showing the bitmap.
            if (bmp != null && _bucket == tag) {
                imgThumbnail.setImageBitmap(Util.toRoundCorner(bmp, AndroidPlatformUtil.dpToPx(3, ActivitySelectPictures.this), true));
            }
        }
    }

    public class PictureCatalogsView extends FrameLayout {

        private ListView listCatalog;

        public PictureCatalogsView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_picture_catalogs, this, true);
            listCatalog = (ListView) findViewById(R.id.listCatalog);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // a touch outside the catalog list closes it
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Rect rect = new Rect();
                // Raw screen coordinates are used because getGlobalVisibleRect also reports the
                // list's bounds in screen coordinates.
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                listCatalog.getGlobalVisibleRect(rect);
                if (!rect.contains(x, y)) {
                    toggleSelectCatalogView();
                    // Consuming the down event ends the gesture at the overlay, so the tap that
                    // closes the catalog does not also reach the grid beneath it.
                    return true;
                }
            }
            return false;
        }
    }
}
