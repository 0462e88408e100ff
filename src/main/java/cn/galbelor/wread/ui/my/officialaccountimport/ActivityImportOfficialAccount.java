/*
 * Imports official accounts from a list of screenshot paths in two phases that run one after
 * another, driven by network callbacks. First, each picture is compressed into a shared temp file
 * when possible and uploaded. The server's reply adds already-known accounts straight into
 * mOfficialAccountImportResult and queues the others in _uploadScreenShotResult for lookup.
 * Second, each queued account's search URL is fetched with its own User-Agent, and the returned
 * HTML is posted back for import, with a per-account delay between lookups. Both indices advance
 * only inside completion callbacks, and the single in-flight request is kept in
 * _uploadOfficialAccountTask so that destroying the screen or giving up can cancel it.
 */
package cn.galbelor.wread.ui.my.officialaccountimport;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.netlib.UploadTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.ScreenShotAccountUnit;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.utils.ShareHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both navbar buttons and acts as the listener for the give-up prompt shown
 * from onBackPressed; the share dialog uses its own anonymous listener instead.
 */
public class ActivityImportOfficialAccount extends ActivityBase implements View.OnClickListener,SDAlertDlg.SDAlertDlgClickListener{

    private RelativeLayout relaProgress;
    private TextView tvErrorTip;
    private ImageView ivTip;
    private ProgressBar pBar;
    private TextView tvpBarTip;

    private TextView tvListTip;
    private QueryListView lvResult;
    private LinearLayout llResult;

    //state machine
    private enum State {kStateUpload,kStateScan}// kStateUpload: 上传图片  kStateScan: 上传公众号扫描
    /**
     * Names which one of the three panes is visible; getCurrentContentType reads this back from
     * view visibility rather than from a stored field.
     */
    private enum ContentType {kErrorTip,kList,kProgress}

    /**
     * The caller receives RESULT_OK only when finishThisActivity runs with at least one imported
     * account.
     */
    public static void open(Activity ctx,ArrayList<String> pics,int reqCode){
        Intent intent = new Intent(ctx,ActivityImportOfficialAccount.class);
        intent.putStringArrayListExtra(keyPics,pics);
        ctx.startActivityForResult(intent,reqCode);
    }

    //private intent data
    private static final String keyPics = "KEY_SELECTED_PICS";
    private ArrayList<String> _selectedPics;

    //operation data
    private PubAccountCommonList mOfficialAccountImportResult;
    private static final String keyShowShareDialog = "key_show_share_dialog";
    /**
     * Starts from the stored preference, default true; showList writes false the first time it
     * offers sharing, so the prompt appears once per preference store.
     */
    private boolean mShowShareDialog = true;
    private PubAccountAdapter mAdapter;
    /**
     * A single temp file is reused for every picture, so each compression overwrites the previous
     * one; it is deleted in onDestroy.
     */
    private File _tempFile;

    /**
     * Index of the picture being uploaded; it moves forward only in dealNextUploadPictureTask.
     */
    private int _picUploadIndex = 0;
    private int _officialAccountUploadIndex = 0;
    /**
     * Each flag is the OR of every request's success in its phase, so a single successful request
     * is enough to set it.
     */
    private boolean _pubAccountImportSuccessFlag;
    private boolean _picUploadSuccessFlag;
    /**
     * Accounts the server asked to look up, kept unique by name, with the first entry winning.
     */
    private ArrayList<ScreenShotAccountUnit> _uploadScreenShotResult;
    /**
     * Holds whichever request is in flight in either phase; each callback sets it to null, so it
     * stays null during the delay between lookups.
     */
    private HttpTask _uploadOfficialAccountTask;

    /**
     * Accounts already in the result when the picture phase ended; this offsets the lookup
     * progress, e.g. with 2 existing and 3 to look up the bar runs from 2 to 5.
     */
    private int _hasExistCountAfterUploadPic = 0;

    /**
     * Seconds; parsePictureResult multiplies this by 1000, so a missing interval gives a 1000 ms
     * delay.
     */
    private static final int kDefaultSearchSogouIntervalSec = 1;

    /**
     * Posts the delayed lookups; created with the activity, so the runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData found no pictures and the base class has finished the screen.
        if(isFinishing()){
            return;
        }

        // The first phase counts finished pictures, so the bar's maximum is the number of
        // pictures.
        pBar.setMax(_selectedPics.size());
        tvpBarTip.setText("正在上传截图(" + 0 + "/" + _selectedPics.size() + ")");
        updateViewImgTip(State.kStateUpload);

        // Starts the upload chain at index 0; each callback triggers the next upload.
        uploadPictures();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_import_officialaccount;
    }

    @Override
    protected boolean initData() {
        _uploadScreenShotResult = new ArrayList<ScreenShotAccountUnit>();

        // A null or empty list shows a toast and returns false, which leaves onCreate nothing to
        // upload.
        _selectedPics = getIntent().getStringArrayListExtra(keyPics);
        if(_selectedPics == null || _selectedPics.size() == 0){
            ToastUtil.showLENGTH_SHORT("未选择图片");
            return false;
        }

        mOfficialAccountImportResult = new PubAccountCommonList(PubAccountCommonList.KOfficialAccountDataType.kImportByPic, 0);
        // Read once here; the share prompt in showList depends on it.
        mShowShareDialog = AppInstances.getCommonPreference().getBoolean(keyShowShareDialog, true);
        mAdapter = new PubAccountAdapter(this,mOfficialAccountImportResult, PubAccountFrom.kImport, PubAccountAdapter.Type.kCommon);
        return true;
    }

    @Override
    protected void getViews() {

        relaProgress = (RelativeLayout)findViewById(R.id.relaProgress);
        tvErrorTip = (TextView)findViewById(R.id.tvErrorTip);
        ivTip = (ImageView)findViewById(R.id.ivTip);
        pBar = (ProgressBar)findViewById(R.id.pBar);
        tvpBarTip = (TextView)findViewById(R.id.tvpBarTip);

        tvListTip = (TextView)findViewById(R.id.tvListTip);
        lvResult = (QueryListView)findViewById(R.id.lvResult);

        llResult = (LinearLayout)findViewById(R.id.llResult);
    }

    @Override
    protected void initViews() {
        // Hidden during the upload; showList makes it visible once results exist.
        navBar.setRightViewVisibility(View.GONE);

        lvResult.init(mOfficialAccountImportResult,mAdapter);
        lvResult.disableHeaderView();
    }

    @Override
    protected void registerListeners() {
        navBar.getRightView().setOnClickListener(this);
        navBar.getLeftView().setOnClickListener(this);
        lvResult.listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isInstance also rejects a null tag, so rows without an account tag are ignored.
                if(PubAccountBaseInfo.class.isInstance(view.getTag())){
                    PubAccountBaseInfo account = (PubAccountBaseInfo) view.getTag();
                    ActivityPubAccountDetail.open(ActivityImportOfficialAccount.this, account, PubAccountFrom.kImport);
                }
            }
        });
    }

    @Override
    protected void changeRootViewBGBy(AppAttriManager.SkinModeType modeType) {
        if (modeType == AppAttriManager.SkinModeType.Day) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));
        }
        else if (modeType == AppAttriManager.SkinModeType.Night) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType modeType) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the compressed copy; the picture files passed in are not touched.
        if(_tempFile != null){
            _tempFile.delete();
        }
        // Stops a request still running when the screen goes away; a lookup waiting in the handler
        // is skipped by its own isFinishing check.
        if(_uploadOfficialAccountTask != null){
            _uploadOfficialAccountTask.cancel();
        }
    }

    //////State start//////

    private void updateViewImgTip(State state){
        if(State.kStateUpload == state){
            if(AppInstances.getAppAttriManager().currentSkinIsDayMode()){
                ivTip.setImageResource(R.drawable.img_import_upload);
            }else{
                ivTip.setImageResource(R.drawable.img_import_upload_night);
            }
        }else if(State.kStateScan == state){
            if(AppInstances.getAppAttriManager().currentSkinIsDayMode()){
                ivTip.setImageResource(R.drawable.img_import_scan);
            }else{
                ivTip.setImageResource(R.drawable.img_import_scan_night);
            }
        }
    }

    /////State end/////

    /////upload pictures start///

    private void uploadPictures(){
        String path = _selectedPics.get(_picUploadIndex);

        // The temp file is created lazily and only once; if creation fails, the original picture
        // is uploaded.
        if(_tempFile == null){
            try {
                _tempFile = File.createTempFile("ImportOfficialAccount",null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If compression fails, path still points at the original file, which is then uploaded
        // unchanged.
        if(_tempFile != null && Util.compressPicture(new File(path),_tempFile,100,0)){
            path = _tempFile.getPath();
        }

        //Upload to server
        JSONObject extra = new JSONObject();
        try{
            extra.put("density", AndroidPlatformUtil.getDeviceDensity(AppController.instance()));// 像素密度
            extra.put("model", Build.MODEL);// 手机型号
            extra.put("manufacturer", Build.MANUFACTURER);// 制造商
        }catch (JSONException e){
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(extra);

        String uploadUrl = ServerHelper.urlWithSuffix("/weixin/upload_image");
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        ArrayList<HttpEngine.UploadFile> upFiles = new ArrayList<HttpEngine.UploadFile>();
        upFiles.add(new HttpEngine.UploadFile(new File(path),"file"));
        _uploadOfficialAccountTask = new UploadTask(uploadUrl, httpEngine, upFiles, extra,new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {

                // Cleared first so that onDestroy or the give-up dialog won't cancel a task that
                // has already finished.
                _uploadOfficialAccountTask = null;

                if(task.m_result._succ){
                    JSONObject responseJson = task.m_result._data;
                    // "list" carries accounts the server already resolved, which go straight into
                    // the result; "accounts" carries those still to be looked up.
                    JSONArray fristUnknowArray = responseJson.optJSONArray("list");
                    if(fristUnknowArray != null){//有些公众号可能已经存在
                        parseOfficialAccountResult(fristUnknowArray);
                    }

                    JSONArray seconUnknowArray = responseJson.optJSONArray("accounts");
                    if(seconUnknowArray != null){
                        parsePictureResult(seconUnknowArray);
                    }

                }else{
                    LogEx.e(task.m_result.errMsg());
                }

                // A failed picture does not stop the chain; the next picture is always attempted.
                _picUploadSuccessFlag |= task.m_result._succ;

                dealNextUploadPictureTask();
            }
        });
        _uploadOfficialAccountTask.execute();
    }

    private void parsePictureResult(JSONArray result){
        for(int i = 0;i<result.length();i++){
            // Entries that are not JSON objects are skipped; missing string fields become empty
            // strings through optString.
            JSONObject tmpObject = result.optJSONObject(i);
            if(tmpObject != null){
                ScreenShotAccountUnit tmpAccount = new ScreenShotAccountUnit();
                tmpAccount.name = tmpObject.optString("name");
                LogEx.i("name: " + tmpAccount.name);
                tmpAccount.url = tmpObject.optString("url");

                tmpAccount.userAgent = tmpObject.optString("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
                // The server gives seconds and this stores milliseconds, e.g. an interval of 3
                // becomes 3000.
                tmpAccount.interval = tmpObject.optLong("interval",kDefaultSearchSogouIntervalSec)*1000;
                tmpAccount.needImport = tmpObject.optInt("import");

                // Only entries whose import value is exactly 1 are queued; any other value,
                // including a missing one (0), is dropped.
                if(1 == tmpAccount.needImport) {
                    boolean existFlag = false;
                    for (int j = 0; j < _uploadScreenShotResult.size(); j++) {
                        if (tmpAccount.name.equals(_uploadScreenShotResult.get(j).name)) {
                            existFlag = true;
                            break;
                        }
                    }
                    if (!existFlag) {
                        _uploadScreenShotResult.add(tmpAccount);
                    }
                }
            }
        }
    }

    private void dealNextUploadPictureTask(){
        // The pre-increment makes the bar show finished pictures; with 3 pictures the index
        // reaches 3 after the last one, fails the check, and ends the phase.
        pBar.setProgress(++_picUploadIndex);
        if(_picUploadIndex <= _selectedPics.size() - 1){
            tvpBarTip.setText("正在上传截图(" + _picUploadIndex + "/" + _selectedPics.size() + ")");
            uploadPictures();
        }else{
            uploadPicCompleted();
        }
    }

    private void uploadPicCompleted(){
        // Without a single successful picture upload, nothing is looked up and only the failure
        // message is shown.
        if(_picUploadSuccessFlag){
            // With nothing queued for lookup, the result depends only on accounts the server
            // already resolved.
            if(_uploadScreenShotResult.size() == 0){//_uploadScreenShotResult为0，说明没有识别出公众号，所以没有必要去上传公众号
                if(mOfficialAccountImportResult.itemCount() == 0){
                    showVisibilityType(ContentType.kErrorTip);
                    tvErrorTip.setText("没有识别出公众号，请检查截图是否正确");
                }else{
                    showList();
                }
            }else{
                // Switches the bar to the second phase, counting already-known accounts as done.
                _hasExistCountAfterUploadPic = mOfficialAccountImportResult.itemCount();
                int maxCount = _uploadScreenShotResult.size() + _hasExistCountAfterUploadPic;
                pBar.setMax(maxCount);
                pBar.setProgress(_hasExistCountAfterUploadPic);
                tvpBarTip.setText("正在导入公众号(" + _hasExistCountAfterUploadPic + "/" + maxCount + ")");
                updateViewImgTip(State.kStateScan);
                uploadOfficialAccount();
            }
        }else{
            showVisibilityType(ContentType.kErrorTip);
            tvErrorTip.setText("上传截图失败，请返回重试");
        }
    }

    ///////upload pictures end////

    ///////upload official account start

    private void uploadOfficialAccount(){

        // Reads the unit at the current index; only dealNextUploadOfficialAccountTask changes that
        // index, after this unit's POST has finished.
        final ScreenShotAccountUnit unit = _uploadScreenShotResult.get(_officialAccountUploadIndex);

        String searchUrl = unit.url;
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        // Fetches the server-supplied search URL directly; the raw response text, not JSON, is
        // what the next step forwards.
        _uploadOfficialAccountTask = new GetTask(searchUrl,httpEngine, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                _uploadOfficialAccountTask = null;
                // The chain goes on through parseSearchResult whether or not this fetch succeeded,
                // passing on whatever response string is present.
                parseSearchResult(unit, task.m_result._respondStr);

                if(!task.m_result._succ){
                    LogEx.e(task.m_result.errMsg());
                }
            }
        });

        _uploadOfficialAccountTask.addHeader("User-Agent", unit.userAgent);
        _uploadOfficialAccountTask.setRespondJson(false);//相应不是json类型
        _uploadOfficialAccountTask.execute();
    }

    private void parseSearchResult(final ScreenShotAccountUnit unit, String html){
        JSONObject params = new JSONObject();

        try {
            params.put("token",AppInstances.getAccount().getToken());
            params.put("html",html);
            // This reads the same unit that was passed in, because the index has not moved since
            // uploadOfficialAccount read it.
            params.put("name",_uploadScreenShotResult.get(_officialAccountUploadIndex).name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(params);

        String uploadUrl = ServerHelper.urlWithSuffix("/weixin/import");
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        // Posts the fetched HTML with the account's name and the user token to the server, which
        // answers with any accounts it imported.
        _uploadOfficialAccountTask = new PostTask(uploadUrl, httpEngine, params,new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                _uploadOfficialAccountTask = null;

                if(task.m_result._succ){
                    JSONObject data  = task.m_result._data;
                    JSONArray array = data.optJSONArray("list");
                    if(array != null && array.length() > 0){
                        parseOfficialAccountResult(array);
                    }
                }else{
                    LogEx.e(task.m_result.errMsg());
                }

                // A failed import still lets the chain move to the next queued account.
                _pubAccountImportSuccessFlag |= task.m_result._succ;

                dealNextUploadOfficialAccountTask(unit);
            }
        });

        _uploadOfficialAccountTask.execute();
    }

    private void parseOfficialAccountResult(JSONArray result){
        for(int i = 0;i<result.length();i++){
            JSONObject resultObject = result.optJSONObject(i);
            if(resultObject != null){
                PubAccountBaseInfo unit = new PubAccountBaseInfo();
                // Each entry is parsed into a fresh object and kept only if its _name is not in
                // the result yet.
                unit.parseJSONObject(resultObject);

                // 防止服务器反馈重复公众号
                boolean hasExist = false;
                // Items added earlier in the same loop are also checked, so duplicates inside one
                // reply are dropped too.
                for(int j = 0;j<mOfficialAccountImportResult.itemCount();j++){
                    if(unit._name.equals(((PubAccountBaseInfo) mOfficialAccountImportResult.itemAt(j))._name)){
                        hasExist = true;
                        break;
                    }
                }
                if(!hasExist){
                    mOfficialAccountImportResult.add(unit);
                }
            }
        }
    }

    private void dealNextUploadOfficialAccountTask(ScreenShotAccountUnit unit){
        // Progress counts finished lookups plus the already-known accounts, matching the maximum
        // set in uploadPicCompleted.
        pBar.setProgress(++_officialAccountUploadIndex + _hasExistCountAfterUploadPic);
        if(_officialAccountUploadIndex <= _uploadScreenShotResult.size() - 1){
            int maxCount = _uploadScreenShotResult.size() + _hasExistCountAfterUploadPic;
            tvpBarTip.setText("正在导入公众号(" + (_officialAccountUploadIndex + _hasExistCountAfterUploadPic) + "/" + maxCount + ")");
            final ScreenShotAccountUnit unit1 = unit;
            LogEx.i("delay mills: " + unit.interval);
            // The wait before the next lookup uses the interval of the account just processed, not
            // the next one.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogEx.i("isFinishing: " + isFinishing());
                    // The delayed runnable is not cancelled when the screen closes, so this check
                    // keeps it from starting a request after finish.
                    if(!isFinishing()){
                        uploadOfficialAccount();
                    }
                }
            }, unit1.interval);
        }else{
            uploadOfficialAccountCompleted();
        }
    }

    private void uploadOfficialAccountCompleted(){
        // The list or an error is shown if any import POST succeeded or any account was collected
        // in either phase.
        if(_pubAccountImportSuccessFlag || mOfficialAccountImportResult.itemCount() > 0){
            // Reached only when imports succeeded but returned no accounts; the other message is
            // for when every import failed and nothing was collected.
            if(mOfficialAccountImportResult.itemCount() == 0){
                showVisibilityType(ContentType.kErrorTip);
                tvErrorTip.setText("没有查找到公众号，请检查截图是否正确");
            }else{
                showList();
            }
        }else{
            showVisibilityType(ContentType.kErrorTip);
            tvErrorTip.setText("抱歉，没有识别到任何公众号~");
        }
    }

    /////////upload official account end///////////

    ////////////////////share start//////////////////

    private void showList() {
        // Accounts were added to the shared list without telling the adapter, so it is refreshed
        // here.
        AppInstances.getSubscribedAccountManager().update();//更新已关注公众号列表
        mAdapter.notifyDataSetChanged();

        tvListTip.setText("成功导入" + mOfficialAccountImportResult.itemCount() + "个公众号");

        showVisibilityType(ContentType.kList);
        navBar.setRightViewVisibility(View.VISIBLE);

        String content = "恭喜你成功导入" + mOfficialAccountImportResult.itemCount() + "个公众号，快去朋友圈晒一晒吧！";
        if(mShowShareDialog){
            // The flag is committed before the dialog opens, so the prompt is not offered again
            // even if it is dismissed.
            AppInstances.getCommonPreference().edit().putBoolean(keyShowShareDialog,false).commit();
            int alertResid = 0;
            // Night skin uses the night dialog layout; otherwise 0 is passed for the layout.
            if(!AppInstances.getAppAttriManager().currentSkinIsDayMode()){
                alertResid = R.layout.view_alert_dlg_night;
            }

            SDAlertDlg.showDlg(alertResid, "Duang!", content,this,new SDAlertDlg.SDAlertDlgClickListener() {
                @Override
                public void onAlertDlgClicked(boolean confirm) {
                    if(confirm){
                        // Shares the count that is current when the button is pressed.
                        shareToWXFriendCircle(mOfficialAccountImportResult.itemCount());
                        UMAnalyticsHelper.reportEvent(ActivityImportOfficialAccount.this,
                                UMAnalyticsHelper.kEventImport, "分享按钮点击");
                    }
                }
            },true).setConfirmTip("立即分享");
        }
    }

    private void shareToWXFriendCircle(int searchResultCount) {
        ShareHelper helper = new ShareHelper(this);

        // The share title embeds the number of accounts imported.
        String Title="Duang!我用微读导入了"+searchResultCount+"个公众号,阅读起来太方便了,你也来试试吧!";
        String urlString="http://app.example/";
        helper.setShareContent(Title,urlString,null);
        // Sends the share straight to the circle target rather than showing a target picker.
        helper.onEditItemSelected(ShareHelper.kTagWXCircle);
    }

    private void finishThisActivity() {
        // With nothing imported, no result is set before finishing.
        if (mOfficialAccountImportResult.itemCount() > 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View view){
        // Both navbar buttons end the screen the same way, returning RESULT_OK only if something
        // was imported.
        switch (view.getId()) {
            case R.id.vgNavbarLeft://点击返回键
                finishThisActivity();
                break;
            case R.id.vgNavbarRight:
                finishThisActivity();
                break;
        }
    }

    //////////////////////////////////share end//////////////////

    @Override
    public void onBackPressed(){
        // While the progress pane is shown, back asks for confirmation, or passes back to the
        // dialog if one is already open; from the list or error pane it finishes at once.
        if(ContentType.kProgress == getCurrentContentType()){
            if (SDAlertDlg.isShowing(this)){
                SDAlertDlg.onBackPressed(this);
            }else{
                SDAlertDlg.showDlg("提示","确定放弃本次操作？",this,this,true);
            }
        }else{
            finishThisActivity();
        }
    }

    @Override
    public void onAlertDlgClicked(boolean confirm) {
        // Confirming drops the current request and finishes without setting a result, even if some
        // accounts were already imported.
        if(confirm){
            if(_uploadOfficialAccountTask != null){
               _uploadOfficialAccountTask.cancel();
            }
            finish();
        }
    }

    //////////////////////show content type begin/////////////////

    private void showVisibilityType(ContentType type){
        // Exactly one of the three panes is visible after each call, which getCurrentContentType
        // relies on.
        if(ContentType.kProgress == type){
            relaProgress.setVisibility(View.VISIBLE);
            tvErrorTip.setVisibility(View.GONE);
            llResult.setVisibility(View.GONE);
        }else if(ContentType.kErrorTip == type){
            relaProgress.setVisibility(View.GONE);
            tvErrorTip.setVisibility(View.VISIBLE);
            llResult.setVisibility(View.GONE);
        }else if(ContentType.kList == type){
            relaProgress.setVisibility(View.GONE);
            tvErrorTip.setVisibility(View.GONE);
            llResult.setVisibility(View.VISIBLE);
        }
    }

    private ContentType getCurrentContentType(){
        // Checks progress first, then the error tip, and treats anything else as the list.
        return (relaProgress.getVisibility() == View.VISIBLE ? ContentType.kProgress : (tvErrorTip.getVisibility() == View.VISIBLE ? ContentType.kErrorTip : ContentType.kList));
    }

    ////////////////////show content type end/////////////////
}
