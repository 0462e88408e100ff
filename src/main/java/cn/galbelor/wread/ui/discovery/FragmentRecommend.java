/*
 * Shows a recommendation list in an inflated layout, plus an add button that starts the recommend
 * flow. onCreateView wires the list to the shared RecommendInfoList, registers for list-update and
 * skin-mode callbacks, and applies the current skin to the button; onDestroyView undoes this. The
 * static tryRecommendPubAccount sends guests to login and allows a signed-in user one
 * recommendation per calendar day. The stored last time is only read here. The static refresh()
 * scrolls the list to the top and reloads it.
 */
package cn.galbelor.wread.ui.discovery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.discovery.recommend.RecommendInfoList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.recommend.RecommendAdapter;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.my.account.ActivityLogin;

public class FragmentRecommend extends Fragment implements View.OnClickListener,
        AppAttriManager.OnChangeSkinModeListener, BaseList.OnListUpdateListener {
    private View viewFragment;
    /**
     * Static so refresh() can reach the current list; lvQuery holds this instance's own view, for
     * comparison on destroy.
     */
    private static QueryListView sListView;
    private QueryListView lvQuery;
    private RecommendAdapter mAdapter;
    private RecommendInfoList mList;
    private RecommendUpManager mRecommendUpManager;

    private View vAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_recommend, null);

        vAdd=viewFragment.findViewById(R.id.vAdd);
        lvQuery=(QueryListView)viewFragment.findViewById(R.id.lvQuery);
        sListView=lvQuery;
        // A shared instance, so the listener registered below must be removed in onDestroyView.
        mList= RecommendInfoList.getInstance();

        mRecommendUpManager = AppInstances.getRecommendUpManager();
        mAdapter=new RecommendAdapter(getActivity());

        initViews();
        registerListeners();
        // Sets the add button's background at once instead of waiting for a change.
        changeSkinModeTo(AppInstances.getAppAttriManager().getCurrentSkinMode());

        return viewFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(){
        lvQuery.init(mList,mAdapter);
        lvQuery.refresh();
    }

    private void registerListeners(){
        mList.registerOnListUpdateListener(this);
        vAdd.setOnClickListener(this);
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Another instance may have replaced the static reference since; it is cleared only if it
        // still points at this view.
        if (sListView == lvQuery) {
            sListView = null;
        }
        mList.unregisterOnListUpdateListener(this);
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
        ActivityBase.cleanView(viewFragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vAdd:
                UMAnalyticsHelper.reportEvent(getActivity(), "discovery_new_recommend", " + 号 点击事件");
                // 101 is passed as the login request code and 104 as the recommend request code;
                // no account is preselected.
                tryRecommendPubAccount(getActivity(), 101, 104, null);
                break;
        }
    }

    /**
     * The request codes let the calling activity tell the login result apart from the recommend
     * result.
     */
    public static void tryRecommendPubAccount(Activity activity, int loginRequestCode, int recommendRequestCode, PubAccountBaseInfo pubAccount)
    {
        if (AppInstances.getAccount().isGuest())
        {
            ActivityLogin.open(activity, loginRequestCode, "请先登录哦");
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            // A missing value reads as 0, which is never the same day as now, so a first
            // recommendation is allowed.
            long lastTime = AppInstances.getUserPreference().getLong("key_last_recommend", 0);
            LogEx.e("currentTime:"+currentTime+"  lastRecommendTime:"+lastTime);
            // only one recommendation per day
            if (!TimeUtil.isSameDay(currentTime, lastTime)) {
                RecommendPubAccountActivity.open(activity, recommendRequestCode, 0, pubAccount);
            }
            else
            {
                ToastUtil.showLENGTH_SHORT("你今天已经推荐过了");
            }
        }
    }


    public static void refresh()
    {
        if (sListView != null)
        {
            sListView.listView().setSelection(0);
            sListView.refresh();
        }
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        // The Day mode gets the day selector; every other mode gets the night selector.
        if (mode==AppAttriManager.SkinModeType.Day){
            vAdd.setBackgroundResource(R.drawable.add_selector);
        }else{
            vAdd.setBackgroundResource(R.drawable.add_selector_night);
        }
    }

    @Override
    public void onListUpdate() {
        // Redraws the rows when the shared recommendation list reports an update.
        mAdapter.notifyDataSetChanged();
    }
}
