/*
 * Shows the article feed for subscriptions in an ArticleListView, switching between the
 * all-subscriptions article list and the selected group's article list. The list view is kept in a
 * static field so that the public static refresh() can scroll it to the top and reload it without
 * an instance. The field is nulled in onDestroyView, which turns refresh() into a no-op. A
 * successful refresh of the all-subscriptions list briefly shows an "updated N articles" tip bar
 * and clears update notifications. When subscriptions or the selected group's members change, an
 * empty article list is reloaded, or cleared if there are no accounts, and then the empty-state
 * views are updated.
 */
package cn.galbelor.wread.ui.subscribe;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.data.list.IQueryList;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.notify.NotifyMessageHandler;
import cn.galbelor.wread.background.notify.SubscribeUpdateNotifyManager;
import cn.galbelor.wread.background.subscribe.SubscribedArticleList;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.article.ArticleListView;
import cn.galbelor.wread.ui.subscribe.group.GroupAddPubAccountActivity;

public class FragmentSubscribedArticles extends Fragment
    implements IQueryList.OnQueryFinishListener ,BaseList.OnListUpdateListener ,
        AppAttriManager.OnChangeSkinModeListener ,
        SubscribeGroupManager.OnSelectedGroupChangeListener ,View.OnClickListener
{
    private SubscribedArticleList _subscribedArticles;
    /**
     * Static, so it is shared by every instance; the most recently created view is the one
     * refresh() acts on.
     */
    private static ArticleListView sListView;
    private View viewFragment;
    private TextView tvTipBar;
    /**
     * Created in onCreate, so it posts to the looper of the thread that created the fragment.
     */
    private Handler _mainHandler;

    private TextView tvNoContent;
    private View lAddPubAccount;
    private Button bnAddPubAccount;

    private TextView tvAddPub;

    private SubscribeGroup mSelectedGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _subscribedArticles = AppInstances.getSubscribedArticleList();
        _mainHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        UMAnalyticsHelper.reportEvent(getActivity(),"subscribed_article","页面进入");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        viewFragment = inflater.inflate(R.layout.fragment_subscribed_articles, null);


        tvTipBar = (TextView) viewFragment.findViewById(R.id.tvTipBar);

        tvNoContent = (TextView) viewFragment.findViewById(R.id.viewNoContent);
        lAddPubAccount = viewFragment.findViewById(R.id.lAddPubAccount);
        bnAddPubAccount = (Button) viewFragment.findViewById(R.id.bnAddPubAccount);

        tvAddPub = (TextView) viewFragment.findViewById(R.id.tvAddPub);



        sListView = (ArticleListView) viewFragment.findViewById(R.id.listView);
        // Starts on the all-subscriptions list, or on the group's list if a group is selected;
        // onSelectedGroupChange swaps lists later.
        sListView.init(_subscribedArticles);
        // The selected group is read here directly rather than through onSelectedGroupChange,
        // which only acts once sListView is set.
        mSelectedGroup = AppInstances.getSubscribeGroupManager().getSelectedGroup();
        if (mSelectedGroup != null) {
            mSelectedGroup.registerOnListUpdateListener(this);
            sListView.setQueryList(mSelectedGroup.getArticleList());
        }

        // Loads whichever list was chosen just above.
        refresh();

        bnAddPubAccount.setOnClickListener(this);

        // Only the all-subscriptions list reports query results here; a group's article list is
        // never registered with onQueryFinish.
        _subscribedArticles.registerOnQueryFinishListener(this);
        // Subscription changes arrive through onListUpdate, as do changes to the selected group's
        // members, registered above and in onSelectedGroupChange.
        AppInstances.getSubscribedAccountManager().registerOnListUpdateListener(this);
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
        AppInstances.getSubscribeGroupManager().registerOnSelectedGroupChangeListener(this);


        changeSkinModeTo(AppInstances.getAppAttriManager().getCurrentSkinMode());


        updateNoContentView();




        return viewFragment;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ActivityBase.cleanView(viewFragment);

        _subscribedArticles.unregisterOnQueryFinishedListener(this);
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);

        AppInstances.getSubscribedAccountManager().unregisterOnListUpdateListener(this);

        AppInstances.getSubscribeGroupManager().unregisterOnSelectedGroupChangeListener(this);

        unregisterSelectedGroupListener();

        // Clearing the static reference makes later refresh() and onSelectedGroupChange calls do
        // nothing until a view exists again.
        sListView = null;
    }

    @Override
    public void onQueryFinish(boolean res, boolean isRefresh,String errorMsg)
    {
        // Failed queries are not handled here.
        if (res)
        {
            if (isRefresh)
            {
                // With newCount 3, the bar reads "更新了3篇文章" and is hidden 2000 ms later by the
                // posted runnable.
                if (_subscribedArticles.newCount() > 0)
                {
                    int delayMills = 2000;
                    String str = "更新了" + _subscribedArticles.newCount() + "篇文章";
                    tvTipBar.setText(str);
                    tvTipBar.setVisibility(View.VISIBLE);
                    _mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTipBar.setVisibility(View.GONE);
                        }
                    }, delayMills);
                }

                // A successful refresh clears pending subscription notifications, and also the
                // system notification with this id if the update manager still holds one.
                AppInstances.getNotifyManager().clearSubscribeNotify();
                if (SubscribeUpdateNotifyManager.instance().hasNotify())
                {
                    SubscribeUpdateNotifyManager.instance().clear();
                    NotifyMessageHandler.cancelSystemNotify(1000001);

                    UMAnalyticsHelper.reportEvent(AppController.instance(),"subscribed_update","点击通知栏");
                }

            }
            else
            {
                // A successful query that is not a refresh is logged as a pull-up load.
                UMAnalyticsHelper.reportEvent(getActivity(),"subscribed_article","上拉刷新事件");
            }
        }
    }

    @Override
    public void onListUpdate() {

        // Reloads only when accounts exist but their article list is empty, and clears the
        // articles when no accounts remain. For example, a group with 2 accounts and 0 articles
        // triggers refresh(), while a group with 0 accounts has its article list cleared.
        if (mSelectedGroup != null) {

            if (mSelectedGroup.itemCount() > 0)
            {
                if (mSelectedGroup.getArticleList().itemCount() == 0)
                {
                    refresh();
                }
            }
            else
            {
                mSelectedGroup.getArticleList().clear();
            }

        } else {
            if (AppInstances.getSubscribedAccountManager().itemCount() > 0) {
                if (_subscribedArticles.itemCount() == 0) {
                    //添加公众号内容为空时才刷新
                    refresh();
                }
            } else {
                //清空列表内容
                _subscribedArticles.clear();
            }
        }

        updateNoContentView();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.bnAddPubAccount:
            {
                // Opens the add page for the selected group's id; without a group, the click does
                // nothing.
                if (mSelectedGroup != null)
                {
                    GroupAddPubAccountActivity.open(getActivity(),mSelectedGroup.getId());
                }

                break;
            }
        }

    }

    private void updateNoContentView()
    {

            // Same decision as the accounts fragment: the add panel appears only for an empty
            // selected group while subscriptions exist, and the no-content text appears only when
            // there are no subscriptions at all.
            if (mSelectedGroup != null && AppInstances.getSubscribedAccountManager().itemCount() > 0) {
                tvNoContent.setVisibility(View.GONE);

                if (mSelectedGroup.itemCount() == 0) {
                    lAddPubAccount.setVisibility(View.VISIBLE);
                } else {
                    lAddPubAccount.setVisibility(View.GONE);
                }
            }
            else
            {
                lAddPubAccount.setVisibility(View.GONE);
                if (AppInstances.getSubscribedAccountManager().itemCount() == 0) {
                    tvNoContent.setVisibility(View.VISIBLE);
                }
                else {
                    tvNoContent.setVisibility(View.GONE);
                }
            }


    }

    public static void refresh()
    {
        // Does nothing when no fragment view is live.
        if (sListView != null)
        {
            // Scrolls to the top before reloading, so new articles appear in view.
            sListView.listView().setSelection(0);
            sListView.refresh();
        }
    }

    ///////////////////////////////////////////////////////////////
    // OnChangeSkinModeListener
    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {

        Resources resource = getResources();
        // Only the empty-state views are restyled here; the article rows are not redrawn.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            tvNoContent.setBackgroundResource(R.color.bg_f9);
            tvNoContent.setTextColor(resource.getColor(R.color.gray_b2));

            tvAddPub.setBackgroundResource(R.color.bg_f9);
            tvAddPub.setTextColor(resource.getColor(R.color.gray_b2));

            bnAddPubAccount.setBackgroundResource(R.drawable.bn_add_pub_account_selector);
            bnAddPubAccount.setTextColor(resource.getColor(R.color.main_green));
        }
        else
        {
            tvNoContent.setBackgroundResource(R.color.bg_25);
            tvNoContent.setTextColor(resource.getColor(R.color.text_color_gray_50));

            tvAddPub.setBackgroundResource(R.color.bg_25);
            tvAddPub.setTextColor(resource.getColor(R.color.text_color_gray_50));

            bnAddPubAccount.setBackgroundResource(R.drawable.bn_add_pub_account_selector_night);
            bnAddPubAccount.setTextColor(resource.getColor(R.color.main_green_night));
        }

    }

    ///////////////////////////////////////////////////////////////
    private void unregisterSelectedGroupListener()
    {
        if (mSelectedGroup != null)
        {
            mSelectedGroup.unregisterOnListUpdateListener(this);
        }
    }
    ///////////////////////////////////////////////////////////////
    // OnSelectedGroupChangeListener
    @Override
    public void onSelectedGroupChange() {

        // Ignored while no view exists; onCreateView reads the selected group fresh on its own.
        if (sListView != null) {

            unregisterSelectedGroupListener();
            mSelectedGroup = AppInstances.getSubscribeGroupManager().getSelectedGroup();
            if (mSelectedGroup != null) {
                mSelectedGroup.registerOnListUpdateListener(this);
                sListView.setQueryList(mSelectedGroup.getArticleList());
            } else {
                sListView.setQueryList(_subscribedArticles);
            }


            updateNoContentView();

            // The refresh is posted to the handler, so it runs after this callback returns rather
            // than inside it.
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }
}
