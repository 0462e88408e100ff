/*
 * Search screen for public accounts: typing fills a suggestion list, and a search from the
 * keyboard, the search icon or a suggestion runs a two-stage lookup. It first POSTs the keyword to
 * merge_searchurl; if the reply asks for it, it GETs the returned URL as raw HTML with the given
 * User-Agent, then hands keyword and HTML, or null, to the result list and refreshes it. _task
 * holds whichever of the two requests is running, the progress HUD opened at the start is closed
 * by onQueryFinish, and mSearchWord carries the keyword into the request callbacks. In recommend
 * mode a recommend click from a result item arrives over EventBus, is checked against the server
 * and sent back to the caller as the activity result.
 */
package cn.galbelor.wread.ui.discovery.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.data.list.IQueryList;
import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.discovery.recommend.PubAccountRecommendChecker;
import cn.galbelor.wread.background.discovery.search.SearchSuggestList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearch extends ActivityBase implements View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener,
        IQueryList.OnQueryFinishListener {

    /**
     * Request type values; a missing type extra counts as kTypeCommon.
     */
    public static final int kTypeCommon = 1;
    public static final int kTypeRecommend = 2;

    /**
     * Result extra holding the chosen PubAccountBaseInfo; RecommendPubAccountActivity reads the
     * picked account under this key.
     */
    public static final String kKeyPubAccount = "pub_account";
    private static final String kKeyType = "request_type";
    private static final String kKeyTopicId = "topic_id";

    private EditText etSearch;
    private TextView tvSearch;
    private ListView listViewSuggest;
    private ImageView ivSearch;
    private ImageView ivCancel;
    private RelativeLayout relaTitle;
    private FrameLayout frameContainer;
    private QueryListView listViewResult;
    /**
     * Set in doSearchBy before any request starts, and read by the POST and GET callbacks when
     * they call queryResultDataBy.
     */
    private String mSearchWord;      // 当前查询的关键字
    private SearchSuggestList _searchSuggestList;
    private TextViewAdapter suggestAdapter;
    /**
     * The POST or GET currently running; each listener clears it, and onBackPressed cancels it
     * while the HUD is up.
     */
    private HttpTask _task;
    private PubAccountCommonList mPubAccountResultList; //查询结果列表
    private PubAccountAdapter mResultAdapter;
    /**
     * Chooses the result adapter type in initData and the "recommend" or "search" type sent with
     * the result query.
     */
    private boolean mForRecommend;
    private long mTopicId;
    private View mVNavShadow;

    /**
     * Opens in common mode: no type extra is set, so initData falls back to kTypeCommon and the
     * topic id to 0.
     */
    public static void open(Context context){
        Intent intent = new Intent(context, ActivitySearch.class);
        context.startActivity(intent);
    }

    // 从推荐公众号页面打开搜索页面
    public static void open(Activity activity, int requestCode, int type, long topicId) {
        Intent intent = new Intent(activity, ActivitySearch.class);
        intent.putExtra(kKeyType, type);
        // 如果是从专题页面点推荐进入搜索页面，则用户选择完公众号会返回
        // 这时专题页面须接收到推荐的公众号，因此此处传入topicId，外部据此判断
        // 是否接收选择全部公众号
        intent.putExtra(kKeyTopicId, topicId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    protected boolean initData() {
        int type = getIntent().getIntExtra(kKeyType, kTypeCommon);
        // The int is autoboxed for equals, so this is true only when type is exactly 2.
        mForRecommend = new Integer(kTypeRecommend).equals(type);
        mTopicId = getIntent().getLongExtra(kKeyTopicId, 0);
        mPubAccountResultList = new PubAccountCommonList();
        _searchSuggestList = new SearchSuggestList();
        suggestAdapter = new TextViewAdapter(this, _searchSuggestList);
        if (mForRecommend) {
            mResultAdapter = new PubAccountAdapter(this, mPubAccountResultList,
                    PubAccountFrom.kSearch, PubAccountAdapter.Type.kRecommend);
        } else {
            mResultAdapter = new PubAccountAdapter(this, mPubAccountResultList,
                    PubAccountFrom.kSearch, PubAccountAdapter.Type.kCommon);
        }
        // Every suggestion list update redraws the suggestion ListView.
        _searchSuggestList.registerOnListUpdateListener(new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                suggestAdapter.notifyDataSetChanged();
            }
        });
        return true;
    }

    @Override
    protected void getViews() {
        frameContainer = (FrameLayout) findViewById(R.id.searchListContainer);
        etSearch = (EditText) findViewById(R.id.etInputName);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        relaTitle = (RelativeLayout) findViewById(R.id.relaTitle);
        listViewSuggest = (ListView) findViewById(R.id.listViewSuggest);
        mVNavShadow = findViewById(R.id.vNavShadow);
    }

    @Override
    protected void initViews() {
        // The result list view is built in code, given the result list and adapter, and placed in
        // the container frame without a header.
        listViewResult = new QueryListView(this);

        listViewSuggest.setAdapter(suggestAdapter);
        listViewResult.init(mPubAccountResultList, mResultAdapter);
        listViewResult.disableHeaderView();
        frameContainer.addView(listViewResult);
    }

    @Override
    protected void registerListeners() {
        etSearch.addTextChangedListener(this);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns onClickSearchBn's result, so an empty box leaves the keyboard action
                // unconsumed.
                if(EditorInfo.IME_ACTION_SEARCH == actionId){
                    UMAnalyticsHelper.reportEvent(ActivitySearch.this, "discovery_search", "键盘右下角搜索按钮");
                    return onClickSearchBn();
                }else{
                    return false;
                }
            }
        });
        ivSearch.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        mPubAccountResultList.registerOnQueryFinishListener(this);
        listViewSuggest.setOnItemClickListener(this);
        // 在公众号列表中，如果用户点击某个公众号推荐，此事件引发Activity结束掉
        EventBus.getDefault().register(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // The mode argument drives the day/night choice of the shadow colour, title bar background
        // and search icon.
        if (mode == AppAttriManager.SkinModeType.Night) {
            mVNavShadow.setBackgroundResource(R.color.divide_line_night);
            relaTitle.setBackgroundResource(R.drawable.bg_title_bar_night);
            ivSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_search_white_night));
        } else {
            mVNavShadow.setBackgroundResource(R.color.divide_line_day);
            relaTitle.setBackgroundResource(R.drawable.bg_title_bar);
            ivSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_search_white));
        }
    }

    //获取搜索路径
    private void getSearchUrl(String searchKey){
        // The HUD opened here stays up through both requests and is dismissed in onQueryFinish
        // once the result list query ends.
        SDProgressHUD.showProgressHUB(this, true);
        LogEx.i("searchKey: " + searchKey);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Common request fields are added to the JSON body before posting.
        ServerHelper.fillHeaderInfo(jsonObject);
        String url = ServerHelper.urlWithSuffix("/search/merge_searchurl");
        HttpEngine engine = AppInstances.getHttpEngine();
        _task = new PostTask(url, engine, jsonObject, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                ActivitySearch.this._task = null;
                if (task.m_result._succ) {
                    JSONObject result = task.m_result._data;
                    // The page is fetched only when needSearch is 1 and url is non-empty;
                    // optString gives an empty string for a missing url, so that also falls back.
                    boolean needSearch = result.optInt("needSearch") == 1;
                    LogEx.i("needSearch:  " + needSearch);
                    String url = result.optString("url");
                    if (needSearch) {   //需要搜索
                        if (url != null && url.length() > 0) {
                            // If the reply has no User-Agent field, a fixed desktop browser string
                            // is used for the GET.
                            String userAgent = result.optString("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36"); //获取头部字段，发送get请求的时候需要使用
                            getSearchResult(url, userAgent);
                        }else {
                            LogEx.e("搜索url返回错误");
                            // Each fallback still refreshes the list with null HTML, so a failed
                            // first stage does not leave the HUD waiting.
                            queryResultDataBy(mSearchWord,null);
                        }
                    }else {
                        //不需要搜索，直接查询结果
                        queryResultDataBy(mSearchWord,null);
                    }
                }else {
                    queryResultDataBy(mSearchWord,null);

                }
            }
        }).execute();
    }


    private void getSearchResult(String searchUrl, String userAgent) {
        LogEx.i("searchUrl: " + searchUrl);
        LogEx.i("userAgent: " + userAgent);

        HttpEngine engine = AppInstances.getHttpEngine();
        _task = new GetTask(searchUrl, engine, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                ActivitySearch.this._task = null;
                if (task.m_result._succ) {
                   // On success the raw response body is passed on; on failure the list is
                   // refreshed with null HTML.
                   String html = task.m_result._respondStr;
                    queryResultDataBy(mSearchWord, html);
                } else {
                    queryResultDataBy(mSearchWord, null);
                }
            }
        });
        //添加头部，模拟设备
        _task.addHeader("User-Agent", userAgent);
        // The header and non-JSON mode are set before execute, so the page body is kept as a plain
        // string.
        _task.setRespondJson(false); //返回内容不按json解析
        _task.execute();
    }

    private void queryResultDataBy(String keyWord, String html) {
        LogEx.e("列表refresh");
        // Example: in recommend mode with keyword "abc", the list gets ("abc", html or null,
        // "recommend").
        String searchType = mForRecommend ? "recommend" : "search";
        // The keyword is stored on the kSearch source object that the result adapter was built
        // with.
        PubAccountFrom.kSearch.searchKey = keyWord;
        mPubAccountResultList.setSearchWords(keyWord, html, searchType);
        // Starts the list query; its outcome arrives in onQueryFinish.
        listViewResult.doRefresh();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; if a search is still showing the HUD, its request
        // and the list query are cancelled and the HUD closed.
        super.onBackPressed();
        if(SDProgressHUD.isShowing(this)){
            if(_task != null){
                _task.cancel();
            }
            mPubAccountResultList.cancelQuery();
            SDProgressHUD.dismiss(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in registerListeners.
        super.onDestroy();
        mPubAccountResultList.unregisterOnQueryFinishedListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // An event is reported for every click; the close and clear buttons report it with an
        // empty tag.
        String eventTag = "";
        switch (v.getId()){
            case R.id.tvSearch:
                // The text button closes the screen instead of searching.
                finish();
                break;
            case R.id.ivSearch:
                onClickSearchBn();
                eventTag = "搜索页面点击搜索按钮事件";
                break;
            case R.id.ivCancel:
                // Clearing the text triggers onTextChanged, which empties both lists and hides
                // them.
                etSearch.setText("");
                break;
        }
        UMAnalyticsHelper.reportEvent(this, "discovery_search", eventTag);
    }

    /**
     * Called by EventBus for posted MessageEvents; only the recommend-click type is handled, and
     * its data is cast to PubAccountBaseInfo.
     */
    public void onEvent(MessageEvent messageEvent) {
        if (messageEvent.getEventType() == MessageEvent.MessageEventType.kPubAccountItemClickRecommend) {
            // 同时记录如果在搜索结果页面选择某个公众号
            UMAnalyticsHelper.reportEvent(this, "recommend_pubaccount", "搜索结果页 选择公众号事件");
            checkCanBeRecommended((PubAccountBaseInfo) messageEvent.getData());
        }
    }

    //搜索框为空的时候，不予显示ListView
    private void showListViewVisibility(boolean showSuggest, boolean showResult) {
        // Visibility is only changed when it differs from the wanted state.
        if(showSuggest){
            if(listViewSuggest.getVisibility() != View.VISIBLE){
                listViewSuggest.setVisibility(View.VISIBLE);
            }
        }else {
            if(View.GONE != listViewSuggest.getVisibility()){
                listViewSuggest.setVisibility(View.GONE);
            }
        }

        if(showResult){
            if(listViewResult.getVisibility() != View.VISIBLE){
                listViewResult.setVisibility(View.VISIBLE);
            }
        }else {
            if(View.GONE != listViewResult.getVisibility()){
                listViewResult.setVisibility(View.GONE);
            }
        }
    }

    //点击搜索事件
    private boolean onClickSearchBn() {
        boolean res;
        String searchKey = getInputText();
        // Whitespace-only input counts as empty: a toast is shown and false is returned.
        if(getInputText().equals("")){
            ToastUtil.showLENGTH_SHORT("还未输入搜索内容!");
            res = false;
        }else {
            doSearchBy(searchKey);
            res = true;
        }
        return res;
    }

    private String getInputText(){
        return etSearch.getText().toString().trim();
    }

    //搜索
    private void doSearchBy(String inputText) {
        // The keyword is stored before the request starts because the callbacks read it later.
        mSearchWord = inputText;
        mPubAccountResultList.clear();
        getSearchUrl(inputText);
        // Setting the text fires onTextChanged, which shows suggestions, hides results and queries
        // suggestions again; the visibility call comes after it so the results end up visible.
        etSearch.setText(inputText);
        showListViewVisibility(false, true);
        AndroidPlatformUtil.hideSoftInput(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(listViewSuggest == parent){
            String inputText = _searchSuggestList.itemAt(position);
            // Only the first suggestion gets an extra analytics event; every suggestion tap then
            // searches with that suggestion's text.
            if(position == 0){
                UMAnalyticsHelper.reportEvent(this, "discovery_search", "第一项搜索建议点击");
            }
            UMAnalyticsHelper.reportEvent(this, "discovery_search", "搜索结果页列表点击事件");
            doSearchBy(inputText);
        }
    }

    // Mind : 此方法仅会在推荐公众号模块被调用
    private void checkCanBeRecommended(final PubAccountBaseInfo selectInfo) {
        // The checker gets this screen's topic id, so a recommendation is checked against the
        // caller's topic, or against none when the id is 0.
        SDProgressHUD.showProgressHUB(this, true);
        PubAccountRecommendChecker.check(mTopicId, selectInfo, new CommonListener() {
            @Override
            public void onFinish(boolean res, String errorMsg) {
                SDProgressHUD.dismiss(ActivitySearch.this);
                if (res) {
                    // User select a PubAccount which he want to recommend.
                    // Return the PubAccount and finish self.
                    Intent backIntent = new Intent();
                    // On success the account goes back under kKeyPubAccount with RESULT_OK and the
                    // screen closes; on failure the server message is shown and the user can pick
                    // again.
                    backIntent.putExtra(kKeyPubAccount, selectInfo);
                    setResult(RESULT_OK, backIntent);
                    finish();
                } else {
                    ToastUtil.showLENGTH_SHORT(errorMsg);
                }
            }
        });
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    // TextWatcher
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed-empty text clears both lists, hides the clear icon and both list views, and
        // brings the keyboard back.
        if(s.toString().trim().equals("")){
            _searchSuggestList.clear();
            mPubAccountResultList.clear();
            ivCancel.setVisibility(View.GONE);
            showListViewVisibility(false, false);
            AndroidPlatformUtil.showSoftInput(etSearch, this);
        }else {
            ivCancel.setVisibility(View.VISIBLE);
            showListViewVisibility(true, false);
            // Any other change shows the suggestion list and queries suggestions for the trimmed
            // text.
            _searchSuggestList.setKeyWord(getInputText());
            _searchSuggestList.query();
        }
    }
    // TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
    }
    // IQueryList.OnQueryFinishListener
    @Override
    public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
        // Ends the HUD opened in getSearchUrl whether the query succeeded or not.
        SDProgressHUD.dismiss(this);
        if(res){
            // A successful query with zero items tells the user no matching account was found.
            if(mPubAccountResultList.itemCount() == 0){// 返回列表为空
                ToastUtil.showLENGTH_SHORT("查询不到相应公众号");
            }
        }else {
            ToastUtil.showLENGTH_SHORT(errorMsg);
        }
    }

}
