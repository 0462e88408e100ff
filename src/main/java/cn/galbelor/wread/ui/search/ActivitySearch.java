/*
 * Search screen for official accounts. Each edit that leaves non-blank text hides the results and
 * queries a suggestion list shown in listViewSuggest. Picking a suggestion or tapping the search
 * icon runs a full query through _officialAccountCommonList, shown by an
 * OfficialAccountQueryListView. When that query finishes, a header that opens the
 * account-submission screen appears and the keyboard hides. Clicks and suggestion picks are
 * reported to analytics with a per-button tag.
 */
package cn.galbelor.wread.ui.search;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.discovery.OfficialAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.search.SearchSuggestList;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.ActivityCommitOfficialAccount;
import cn.galbelor.wread.ui.view.OfficialAccountQueryListView;

public class ActivitySearch extends ActivityBase implements View.OnClickListener, TextWatcher,
        AdapterView.OnItemClickListener, QueryList.OnQueryFinishedListener {

    /**
     * Results list; it is also the data behind queryListView, and its keyword is set before each
     * refresh.
     */
    private OfficialAccountCommonList _officialAccountCommonList;
    /**
     * Suggestion list; the update listener added in initData refreshes suggestAdapter whenever it
     * changes.
     */
    private SearchSuggestList _searchSuggestList;
    private TextViewAdapter suggestAdapter;

    private RelativeLayout relaTitle;
    private EditText etSearch;
    private TextView tvSearch;
    private ImageView ivSearch;
    private ImageView ivCancel;
    private LinearLayout headView;
    private ListView listViewSuggest;

    public static void open(Context activity) {
        Intent intent = new Intent(activity, ActivitySearch.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    protected boolean initData() {
        _officialAccountCommonList = new OfficialAccountCommonList();
        _searchSuggestList = new SearchSuggestList();

        suggestAdapter = new TextViewAdapter(this, _searchSuggestList);
        // Registered before any query runs, so every suggestion update reaches the adapter.
        _searchSuggestList.registerOnListUpdateListener(new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                suggestAdapter.notifyDataSetChanged();
            }
        });

        return true;
    }

    private FrameLayout frameContainer;
    private OfficialAccountQueryListView queryListView;
    private LinearLayout searchListHeader;

    @Override
    protected void getViews() {
        frameContainer = (FrameLayout) findViewById(R.id.searchListContainer);
        etSearch = (EditText) findViewById(R.id.etSubmitName);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        searchListHeader = (LinearLayout) findViewById(R.id.searchListHeader);
        relaTitle = (RelativeLayout) findViewById(R.id.relaTitle);
        listViewSuggest=(ListView)findViewById(R.id.listViewSuggest);


    }

    @Override
    protected void initViews() {
        // Built in code rather than found in the layout, so it needs _officialAccountCommonList
        // from initData and is added to frameContainer below.
        queryListView = new OfficialAccountQueryListView(this);
        queryListView.setType(UMAnalyticsHelper.kEventDiscoverySearch);

        listViewSuggest.setAdapter(suggestAdapter);
        queryListView.init(false, _officialAccountCommonList, true);
        frameContainer.addView(queryListView);
        // The submission header stays hidden until a search finishes.
        searchListHeader.setVisibility(View.GONE);
    }

    @Override
    protected void registerListeners() {
        etSearch.addTextChangedListener(this);
        ivSearch.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        searchListHeader.setOnClickListener(this);
        queryListView.setQueryFinishedListener(this);
        listViewSuggest.setOnItemClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Night) {
            relaTitle.setBackgroundResource(R.drawable.bg_title_bar_night);
            ivSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_search_night));
        } else {
            relaTitle.setBackgroundResource(R.drawable.bg_title_bar);
            ivSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_search));
        }

    }

    /**
     * 获取用户输入的关键词
     *
     * @return
     */
    private String getInputText() {
        // Trimmed, so whitespace-only input counts as empty.
        return etSearch.getText().toString().trim();
    }

    /**
     * Swaps the suggestion list for the results view, clears old results, sets the new keyword,
     * then refreshes so the query uses that keyword.
     */
    private void onClickSearchButton(String key) {
        searchListHeader.setVisibility(View.GONE);
        queryListView.setVisibility(View.VISIBLE);
        listViewSuggest.setVisibility(View.GONE);
        _officialAccountCommonList.clear();
        _officialAccountCommonList.setKeyword(key);
        // Called again for every search; onDestroy removes this registration.
        _officialAccountCommonList.registerOnQueryFinishedListener(this);
        queryListView.refresh();
    }

    @Override
    public void onClick(View v) {
        // Clicks that don't set a tag still report the event, with this initial value.
        String tag = "";
        switch (v.getId()) {
            case R.id.tvSearch:
                finish();
                break;
            case R.id.ivSearch:
                // Searches only on non-blank input, but the analytics tag is set either way.
                if (!getInputText().equals("")) {
                    onClickSearchButton(getInputText());
                } else {
                    ToastUtil.showLENGTH_SHORT("还未输入内容");
                }
                tag = UMAnalyticsHelper.kTagDiscoverySearchSearch;
                break;

            case R.id.ivCancel:
                // setText fires onTextChanged, which hides the cancel icon and, with empty input,
                // starts no suggestion query.
                etSearch.setText("");
                _searchSuggestList.clear();
                _officialAccountCommonList.clear();
                searchListHeader.setVisibility(View.GONE);
                AndroidPlatformUtil.showSoftInput(etSearch, this);
                break;
            case R.id.searchListHeader:
                // Opens the submission screen prefilled with the current input.
                ActivityCommitOfficialAccount.open(this, getInputText());
                tag = UMAnalyticsHelper.kTagDiscoverySearchEnterSubmit;
                break;
        }

        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventDiscoverySearch, tag);

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked suggestion becomes the keyword directly; etSearch keeps its typed text.
        String str = _searchSuggestList.itemAt(position);
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventDiscoverySearch, UMAnalyticsHelper.kTagDiscoverySearchSubjectEnter);
        onClickSearchButton(str);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private void setCancelImageViewVisibility(boolean isDisplay) {
        if (isDisplay) {
            ivCancel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's layout space, so the search field doesn't shift.
            ivCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.toString().trim().equals("")) {
            setCancelImageViewVisibility(false);
        } else {
            setCancelImageViewVisibility(true);
        }

        // Runs on every edit, e.g. typing "abc" queries suggestions for "a", "ab", then "abc".
        if(!getInputText().equals("")){
            queryListView.setVisibility(View.GONE);
            listViewSuggest.setVisibility(View.VISIBLE);
            _searchSuggestList.setKeyWord(getInputText());
            _searchSuggestList.query();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onQueryFinished(boolean res, boolean queryMore, String errorMsg) {
        // Shown after success or failure alike, since res is not checked.
        searchListHeader.setVisibility(View.VISIBLE);
        AndroidPlatformUtil.hideSoftInput(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the registration made by each onClickSearchButton.
        _officialAccountCommonList.unregisterOnQueryFinishedListener(this);
    }

}
