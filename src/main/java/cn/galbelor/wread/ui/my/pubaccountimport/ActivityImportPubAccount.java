/*
 * Imports subscription accounts from screenshots that are passed in through open(), in three
 * stages. Each picture is compressed and uploaded in turn. The server is then polled until it has
 * recognized every uploaded picture. Next, the url of each recognized account flagged for import
 * is fetched, and the page text is posted back to the server, which returns the imported accounts.
 * Each stage is started from the finish callback of the one before it, and the one request in
 * flight sits in mTask, which every listener clears before going on. The outcome is shown as a
 * list, a no-result view or an error tip.
 */
package cn.galbelor.wread.ui.my.pubaccountimport;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.UploadTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for both navigation bar buttons, and it subscribes to
 * EventBus from registerListeners until onDestroy.
 */
public class ActivityImportPubAccount extends ActivityBase implements View.OnClickListener {

    /**
     * Intent extra key under which open() stores the picture paths and initData reads them back.
     */
    private static final String keyPics = "KEY_SELECTED_PICS";
    /**
     * Converted to milliseconds when the next poll is scheduled, so polls are 2000 ms apart.
     */
    private static final int kQueryRecognizeResultIntervalSec = 2;          // 查询识别结果间隔，秒
    /**
     * Fallback in seconds when a recognized account has no "interval" field. parseRecognizeResult
     * multiplies it by 1000, so the default wait between fetches is 1000 ms.
     */
    private static final int kDefaultSearchSogouIntervalSec = 1;

    /**
     * Stage of the flow. It picks the tip image in updateViewImgTip and the label and maximum in
     * updateProgress.
     */
    private enum State {
        kStateUpload,
        kStateScan,
        kStateImport
    }

    /**
     * Which of the four content areas showVisibilityType makes visible; getCurrentContentType
     * reads it back from the views.
     */
    private enum ContentType {
            kErrorTip,
            kList,
            kProgress,
            kNoResult
        }


    /**
     * One account the server recognized: the page to fetch, the User-Agent to send, the delay in
     * milliseconds before the next fetch, and the server's import flag.
     */
    public class RecognizeUnit {
        public String name;
        public String url;
        public String userAgent;
        public long interval;
        public int needImport;
    }

    // 已上传截图，只有成功上传，才记录
    private final ArrayList<String> mUploadSuccPicKeys = new ArrayList<>();
    // 上传截图索引
    private int mPicUploadIndex;
    private ProgressBar pBar;
    private ImageView ivTip;
    private TextView tvpBarTip;
    private TextView tvListTip;
    private TextView tvErrorTip;
    private ListView lvResult;
    private LinearLayout llResult;
    private RelativeLayout relaProgress;
    private View layoutNoResult;
    private HttpTask mTask;
    private File mTempFile;
    // 待上传的图片路径
    private ArrayList<String> mSelectedPics;
    // 服务器识别出的公众号名称，即需要导入的公众号
    private final ArrayList<RecognizeUnit> mRecognizeResult = new ArrayList<>();
    // 识别完成时已导入的公众号个数
    private int mHasImportedCountAfterRecognize;
    /**
     * Position in mRecognizeResult of the account being fetched now. It only grows, and it also
     * drives the import progress.
     */
    private int mSearchRecognizeResultIndex;
    // 已导入的公众号
    private final ArrayList<PubAccountBaseInfo> mImportResult = new ArrayList<>();
    private PubAccountAdapter mAdapter;
    // 识别异常次数
    private int mQueryRecognizeResultFailTimes;
    /**
     * Created on the thread that builds the activity, so the delayed polls and fetches run there
     * too.
     */
    private Handler mHandler = new Handler();
    /**
     * Scheduled poll of recognition status. It is skipped once the activity is finishing, so no
     * request starts after the user has left.
     */
    private Runnable mQueryRecognizeResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                queryRecognizeResult();
            }
        }
    };

    /**
     * Starts the import for the given picture paths. The caller gets RESULT_OK back under
     * requestCode when at least one account was imported.
     */
    public static void open(Activity activity, ArrayList<String> selectedPics, int requestCode) {
        Intent intent = new Intent(activity, ActivityImportPubAccount.class);
        intent.putStringArrayListExtra(keyPics, selectedPics);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is started if the activity is already finishing. uploadPictures reads
        // mSelectedPics by index, so it needs a non-empty list.
        if (isFinishing()) {
            return;
        }
        updateViewImgTip(State.kStateUpload);
        updateProgress(State.kStateUpload, 0);
        uploadPictures();
        UMAnalyticsHelper.reportEvent(this, "import", "导入处理页面进入");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_import_officialaccount;
    }

    /**
     * Returns false with a toast when the intent has no pictures or an empty list. Otherwise it
     * builds the adapter over a BaseList view that reads mImportResult live, so
     * notifyDataSetChanged alone shows accounts added later.
     */
    @Override
    protected boolean initData() {
        boolean ret = true;
        mSelectedPics = getIntent().getStringArrayListExtra(keyPics);
        if (null == mSelectedPics || 0 == mSelectedPics.size()) {
            ret = false;
            ToastUtil.showLENGTH_SHORT("未选择图片");
        } else {
            BaseList<PubAccountBaseInfo> accounts = new BaseList<PubAccountBaseInfo>() {
                @Override
                public int itemCount() {
                    return mImportResult.size();
                }

                @Override
                public PubAccountBaseInfo itemAt(int index) {
                    return mImportResult.get(index);
                }
            };
            mAdapter = new PubAccountAdapter(this, accounts, PubAccountFrom.kImport, PubAccountAdapter.Type.kCommon);
        }
        return ret;
    }

    @Override
    protected void getViews() {
        relaProgress = (RelativeLayout) findViewById(R.id.relaProgress);
        tvErrorTip = (TextView) findViewById(R.id.tvErrorTip);
        ivTip = (ImageView) findViewById(R.id.ivTip);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        tvpBarTip = (TextView) findViewById(R.id.tvpBarTip);
        tvListTip = (TextView) findViewById(R.id.tvListTip);
        lvResult = (ListView) findViewById(R.id.lvResult);
        llResult = (LinearLayout) findViewById(R.id.llResult);
        layoutNoResult = findViewById(R.id.layoutNoResult);
    }

    @Override
    protected void initViews() {
        // The right button stays hidden until showList, so it can only be used once results exist.
        navBar.setRightViewVisibility(View.GONE);
        lvResult.setAdapter(mAdapter);
    }

    @Override
    protected void registerListeners() {
        navBar.getRightView().setOnClickListener(this);
        navBar.getLeftView().setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void changeRootViewBGBy(AppAttriManager.SkinModeType skinModeType) {
        if (skinModeType == AppAttriManager.SkinModeType.Day) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));
        } else if (skinModeType == AppAttriManager.SkinModeType.Night) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {

    }

    /**
     * Deletes the shared temp file, cancels the request in flight and unsubscribes. Delayed
     * runnables still in mHandler check isFinishing before doing anything.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mTempFile) {
            mTempFile.delete();
        }

        if (null != mTask) {
            mTask.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * A server push that recognition results changed starts an immediate poll, but only when no
     * request is in flight and nothing has been recognized yet. This keeps the push from racing a
     * running request or restarting the import stage.
     */
    public void onEvent(MessageEvent messageEvent) {
        if (messageEvent.getEventType() == MessageEvent.MessageEventType.kImportPubAccountRecognizeResultUpdate &&
                null == mTask &&
                mRecognizeResult.isEmpty()) {
            queryRecognizeResult();
        }
    }

    /**
     * Picks one of three tip images per stage, each with a day and a night version chosen from the
     * current skin.
     */
    private void updateViewImgTip(State curState) {
        if (State.kStateUpload == curState) {
            if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
                ivTip.setImageResource(R.drawable.img_import_upload);
            }else {
                ivTip.setImageResource(R.drawable.img_import_upload_night);
            }
        } else if (State.kStateScan == curState) {
            if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
                ivTip.setImageResource(R.drawable.img_import_scan);
            }else {
                ivTip.setImageResource(R.drawable.img_import_scan_night);
            }
        } else if (State.kStateImport == curState) {
            if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
                ivTip.setImageResource(R.drawable.img_import_pubaccount);
            }else {
                ivTip.setImageResource(R.drawable.img_import_pubaccount_night);
            }
        }
    }

    /**
     * The maximum depends on the stage: picture count for upload, successfully uploaded count for
     * scan, and accounts already imported plus accounts still to fetch for import. For example, 2
     * imported at recognition time and 3 units give a maximum of 5, starting at progress 2.
     */
    private void updateProgress(State curState, int progress) {
        int max = 0;
        if (State.kStateUpload == curState) {
            max = mSelectedPics.size();
            tvpBarTip.setText("正在上传截图(" + progress + "/" + max + ")");
        } else if (State.kStateScan == curState) {
            max = mUploadSuccPicKeys.size();
            tvpBarTip.setText("正在识别截图(" + progress + "/" + max + ")");
        } else if (State.kStateImport == curState) {
            max = mHasImportedCountAfterRecognize + mRecognizeResult.size();
            tvpBarTip.setText("正在导入公众号(" + progress + "/" + max + ")");
        }

        pBar.setMax(max);
        pBar.setProgress(progress);
    }

    /**
     * Uploads the picture at mPicUploadIndex. All pictures are compressed into one temp file that
     * is reused, so each upload must finish before the next compression overwrites it. If the temp
     * file cannot be made or compression fails, the original file is sent instead.
     */
    private void uploadPictures() {
        //压缩
        String originFile = mSelectedPics.get(mPicUploadIndex);
        String uploadFile = originFile;
        if (mTempFile == null) {
            try {
                mTempFile = File.createTempFile("ImportPubAccount", null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mTempFile != null) {
            if (Util.compressPicture(new File(originFile), mTempFile, 100, 0)) {
                uploadFile = mTempFile.getPath();
            }
        }

        // Device density, model and manufacturer go along with every screenshot, plus whatever
        // header fields ServerHelper adds.
        JSONObject postData = new JSONObject();
        try {
            postData.put("density", AndroidPlatformUtil.getDeviceDensity(AppController.instance()));
            postData.put("model", Build.MODEL);
            postData.put("manufacturer", Build.MANUFACTURER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(postData);

        String url = ServerHelper.urlWithSuffix("/weixin/upload_screenshot");
        HttpEngine engine = AppInstances.getHttpEngine();
        ArrayList<HttpEngine.UploadFile> uploadFiles = new ArrayList<>();
        uploadFiles.add(new HttpEngine.UploadFile(new File(uploadFile), "file"));
        // A failed upload is only logged, and the flow moves on to the next picture. Only the
        // server key of a successful upload is kept for recognition.
        mTask = new UploadTask(url, engine, uploadFiles, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                mTask = null;
                if (task.m_result._succ) {
                    mUploadSuccPicKeys.add(task.m_result._data.optString("key"));
                } else {
                    LogEx.e(task.m_result.errMsg());
                }

                dealNextUploadPictureTask();
            }
        });
        mTask.execute();
    }

    /**
     * Moves to the next picture, or ends the upload stage after the last one. The progress shown
     * is the number of pictures already handled. For 3 pictures, it reads 1/3 and then 2/3 before
     * the stage ends.
     */
    private void dealNextUploadPictureTask() {
        ++mPicUploadIndex;
        if (mPicUploadIndex < mSelectedPics.size()) {
            updateProgress(State.kStateUpload, mPicUploadIndex);
            uploadPictures();
        } else {
            uploadPicCompleted();
        }
    }

    /**
     * If every upload failed there is nothing to recognize, so an error tip is shown and the flow
     * stops. Otherwise the scan stage starts with an immediate poll.
     */
    private void uploadPicCompleted() {
        if (mUploadSuccPicKeys.isEmpty()) {
            showVisibilityType(ContentType.kErrorTip);
            tvErrorTip.setText("上传截图失败，请返回重试");
            UMAnalyticsHelper.reportEvent(this, "import", "上传截图失败");
        } else {
            updateViewImgTip(State.kStateScan);
            updateProgress(State.kStateScan, 0);
            queryRecognizeResult();
        }
    }

    /**
     * Asks the server for recognition results of all uploaded keys. It repeats every 2 seconds
     * until the server reports at least as many results as keys, or until 3 failed queries in a
     * row.
     */
    private void queryRecognizeResult() {
        LogEx.i("queryRecognizeResult");
        JSONObject postData = new JSONObject();
        JSONArray keys = new JSONArray();
        try {
            for (String key : mUploadSuccPicKeys) {
                keys.put(key);
            }

            postData.put("keys", keys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Drops any pending scheduled poll, so an early poll from onEvent does not leave a second
        // timer running.
        mHandler.removeCallbacks(mQueryRecognizeResultRunnable);
        mTask = ServerHelper.post("/weixin/recognize_result", postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                mTask = null;
                if (task.m_result._succ) {
                    // A successful reply resets the failure count, so only consecutive failures
                    // count toward the limit of 3.
                    mQueryRecognizeResultFailTimes = 0;
                    int resultCN = task.m_result._data.optInt("result_cn");
                    // Recognition is done once result_cn reaches the number of uploaded keys. With
                    // 3 keys and result_cn 2, progress shows 2/3 and another poll is scheduled.
                    if (resultCN >= mUploadSuccPicKeys.size()) {
                        handleRecognizeSucc(task.m_result._data);
                        return;
                    } else {
                        updateProgress(State.kStateScan, resultCN);
                    }
                } else {
                    ++mQueryRecognizeResultFailTimes;
                    if (mQueryRecognizeResultFailTimes >= 3) {
                        showVisibilityType(ContentType.kErrorTip);
                        tvErrorTip.setText("识别截图失败，请返回重试");
                        UMAnalyticsHelper.reportEvent(ActivityImportPubAccount.this, "import", "查询识别结果失败");
                        return;
                    }
                }

                // Reached after a partial result or a failure below the limit; the chain of polls
                // continues only from here.
                mHandler.postDelayed(mQueryRecognizeResultRunnable, kQueryRecognizeResultIntervalSec * 1000);
            }
        });
    }

    /**
     * The "list" array holds accounts the server imported directly, and "accounts" holds those the
     * client must still fetch. When none need fetching the flow ends right away; otherwise the
     * count already imported is frozen as the base for the import progress.
     */
    private void handleRecognizeSucc(JSONObject respondData) {
        JSONArray array = respondData.optJSONArray("list");
        if (null != array) {
            parsePubAccountResult(array);
        }

        JSONArray accounts = respondData.optJSONArray("accounts");
        if (null != accounts) {
            parseRecognizeResult(accounts);
        }

        if (mRecognizeResult.isEmpty()) {
            handleImportCompleted();
        } else {
            LogEx.i("mImportResult.size(): " + mImportResult.size() + ", mRecognizeResult.size(): " + mRecognizeResult.size());
            mHasImportedCountAfterRecognize = mImportResult.size();
            updateViewImgTip(State.kStateImport);
            updateProgress(State.kStateImport, mHasImportedCountAfterRecognize);
            searchRecognizeResult();
        }
    }

    /**
     * Entries that are not JSON objects are skipped, and the others are added to the result
     * without duplicates.
     */
    private void parsePubAccountResult(JSONArray array) {
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (null != object) {
                PubAccountBaseInfo base = new PubAccountBaseInfo();
                base.parseJSONObject(object);
                addPubAccount(base);
            }
        }
    }

    /**
     * An account whose _id is already in mImportResult is ignored, so the same account returned by
     * both recognition and a later import is counted once.
     */
    private void addPubAccount(PubAccountBaseInfo account) {
        for (PubAccountBaseInfo base : mImportResult) {
            if (base._id == account._id) {
                return;
            }
        }

        mImportResult.add(account);
    }

    /**
     * A non-object entry stops parsing of the rest of the array. Only entries with "import" equal
     * to 1 are kept, and a name already present is not added twice. A missing User-Agent falls
     * back to a fixed browser string. "interval" is read in seconds and stored in milliseconds, so
     * 3 becomes 3000.
     */
    private void parseRecognizeResult(JSONArray array) {
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (null == object) {
                break;
            }

            RecognizeUnit account = new RecognizeUnit();
            account.name = object.optString("name");
            LogEx.i("name: " + account.name);
            account.url = object.optString("url");
            account.userAgent = object.optString("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
            account.interval = object.optLong("interval", kDefaultSearchSogouIntervalSec) * 1000;
            account.needImport = object.optInt("import");
            if (1 == account.needImport) {
                boolean exist = false;
                for (int j = 0; j < mRecognizeResult.size(); ++j) {
                    if (account.name.equals(mRecognizeResult.get(j).name)) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    mRecognizeResult.add(account);
                }
            }
        }
    }

    /**
     * Fetches the current unit's url as raw text with its own User-Agent. The reply is handed to
     * parseSearchResult even when the fetch failed, and the failure is only logged.
     */
    private void searchRecognizeResult() {
        final RecognizeUnit unit = mRecognizeResult.get(mSearchRecognizeResultIndex);
        String url = unit.url;
        HttpEngine engine = AppInstances.getHttpEngine();
        mTask = new GetTask(url, engine, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                mTask = null;
                parseSearchResult(unit, task.m_result._respondStr);
                if (!task.m_result._succ) {
                    LogEx.e(task.m_result.errMsg());
                }
            }
        });

        mTask.addHeader("User-Agent", unit.userAgent);
        mTask.setRespondJson(false);
        mTask.execute();
    }

    /**
     * Posts the fetched page and the account name to the server, which returns any imported
     * accounts. The name is read at the current index, which is the same unit passed in.
     */
    private void parseSearchResult(final RecognizeUnit unit, String html) {
        JSONObject postData = new JSONObject();

        try {
            postData.put("html", html);
            postData.put("name", mRecognizeResult.get(mSearchRecognizeResultIndex).name);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        mTask = ServerHelper.post("/weixin/import", postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                mTask = null;
                if (task.m_result._succ) {
                    JSONArray array = task.m_result._data.optJSONArray("list");
                    if (null != array && array.length() > 0) {
                        parsePubAccountResult(array);
                    }
                } else {
                    LogEx.e(task.m_result.errMsg());
                }

                // The next account is processed whether this import succeeded or not.
                dealNextSearchRecognizeResultTask(unit);
            }
        });
    }

    /**
     * Advances to the next recognized account after the current unit's interval, or finishes after
     * the last one. Progress is the frozen imported count plus the number of units done. With a
     * base of 2 and the first unit done, it shows 3.
     */
    private void dealNextSearchRecognizeResultTask(final RecognizeUnit unit) {
        ++mSearchRecognizeResultIndex;
        if (mSearchRecognizeResultIndex < mRecognizeResult.size()) {
            updateProgress(State.kStateImport, mHasImportedCountAfterRecognize + mSearchRecognizeResultIndex);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        searchRecognizeResult();
                    }
                }
            }, unit.interval);
        } else {
            handleImportCompleted();
        }
    }

    /**
     * Completion depends only on whether anything ended up in mImportResult, not on how many
     * recognized accounts were fetched.
     */
    private void handleImportCompleted() {
        if (mImportResult.isEmpty()) {
            showVisibilityType(ContentType.kNoResult);
            UMAnalyticsHelper.reportEvent(this, "import", "导入无结果");
        } else {
            showList();
        }
    }

    /**
     * Tells the subscription manager to refresh before showing the list, then reveals the right
     * navigation button.
     */
    private void showList() {
        AppInstances.getSubscribedAccountManager().update();
        mAdapter.notifyDataSetChanged();
        tvListTip.setText("成功导入" + mImportResult.size() + "个公众号");
        showVisibilityType(ContentType.kList);
        navBar.setRightViewVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgNavbarLeft:
                finishThisActivity();
                break;
            case R.id.vgNavbarRight:
                finishThisActivity();
                break;
        }
    }

    /**
     * While progress is showing, leaving needs confirmation unless SDAlertDlg.onBackPressed
     * returns true. A confirmed cancel calls finish() without setting RESULT_OK, even if some
     * accounts were already imported. In any other state, leaving returns RESULT_OK when something
     * was imported.
     */
    @Override
    public void onBackPressed() {
        if (ContentType.kProgress == getCurrentContentType()) {
            if (!SDAlertDlg.onBackPressed(this)) {
                SDAlertDlg.showDlg("提示", "确定放弃本次操作？", this, new SDAlertDlg.SDAlertDlgClickListener() {
                    @Override
                    public void onAlertDlgClicked(boolean confirmed) {
                        if (!confirmed) {
                            return;
                        }
                        finish();
                        UMAnalyticsHelper.reportEvent(ActivityImportPubAccount.this, "import", "取消导入");
                    }
                }, true);
            }
        } else {
            finishThisActivity();
        }
    }

    /**
     * RESULT_OK is set only when at least one account was imported. Otherwise the caller receives
     * the default result.
     */
    private void finishThisActivity() {
        if (mImportResult.size() > 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Hides all four areas first, so exactly the requested one is visible afterwards.
     */
    private void showVisibilityType(ContentType contentType) {
        relaProgress.setVisibility(View.GONE);
        tvErrorTip.setVisibility(View.GONE);
        llResult.setVisibility(View.GONE);
        layoutNoResult.setVisibility(View.GONE);

        if (ContentType.kProgress == contentType) {
            relaProgress.setVisibility(View.VISIBLE);
        } else if (ContentType.kErrorTip == contentType) {
            tvErrorTip.setVisibility(View.VISIBLE);
        } else if (ContentType.kList == contentType) {
            llResult.setVisibility(View.VISIBLE);
        } else if (ContentType.kNoResult == contentType) {
            layoutNoResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks progress, error tip and list in that order. When none of them is visible, the state
     * is reported as kNoResult.
     */
    private ContentType getCurrentContentType() {
        return relaProgress.getVisibility() == View.VISIBLE ? ContentType.kProgress : (tvErrorTip.getVisibility() == View.VISIBLE ? ContentType.kErrorTip : (llResult.getVisibility() == View.VISIBLE ? ContentType.kList : ContentType.kNoResult));
    }
}
