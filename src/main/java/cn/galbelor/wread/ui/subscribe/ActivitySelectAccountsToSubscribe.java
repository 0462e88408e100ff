/*
 * Shows the accounts passed in as a JSON array string, lets each row be toggled, and posts the
 * selected IDs to subscribe to them. initData parses the extra into _accounts, the adapter draws
 * each AccountInfo through a Holder kept as the row view's tag, and a row click flips that
 * account's selected flag through its holder. The navigation bar's right button gathers the
 * selected IDs and sends them. On success, the returned accounts are added to the front of the
 * subscribed-account manager, the subscribe screen is switched to its accounts fragment, and
 * RESULT_OK is set before finishing.
 */
package cn.galbelor.wread.ui.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.NetService;
import cn.galbelor.wread.background.utils.ServerConfig;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySelectAccountsToSubscribe extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String kKeyAccountsJsonArrayStr = "accountsJsonArrayStr";

    /**
     * Started for a result so the caller can close itself when RESULT_OK comes back after a
     * successful subscription.
     */
    public static void open(Activity activity, int requestCode, String accountListJsonArrayStr) {
        Intent i = new Intent(activity, ActivitySelectAccountsToSubscribe.class);
        i.putExtra(kKeyAccountsJsonArrayStr, accountListJsonArrayStr);

        activity.startActivityForResult(i, requestCode);
    }

    private ListView listAccount;

    /**
     * The only store of selection state. Holders write into these objects, so a selection survives
     * row recycling and is read back by trySubscribe.
     */
    private final ArrayList<AccountInfo> _accounts = new ArrayList<AccountInfo>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_accounts_to_subscribe;
    }

    @Override
    protected boolean initData() {
        String jsonStr = getIntent().getStringExtra(kKeyAccountsJsonArrayStr);

        try {
            JSONArray array = new JSONArray(jsonStr);

            // Fields are read with optString, so a missing key does not throw.
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.optJSONObject(i);

                AccountInfo account = new AccountInfo();
                account.id = obj.optString("id");
                account.name = obj.optString("name");
                account.avatar = obj.optString("avatar");
                account.brief = obj.optString("brief");

                _accounts.add(account);
            }

            // The opt* calls do not throw, so a JSONException can only come from building the
            // array; in that case _accounts stays empty and false is returned.
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void getViews() {
        listAccount = (ListView) findViewById(R.id.listAccount);
    }

    @Override
    protected void initViews() {
        Adapter adapter = new Adapter();
        listAccount.setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {
        listAccount.setOnItemClickListener(this);
        // The right view of the nav bar is the submit button, matched by vgNavbarRight in onClick.
        navBar.getRightView().setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_task != null)
            _task.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgNavbarRight:
                trySubscribe();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The toggle updates both the model and the row's icon directly, so no
        // notifyDataSetChanged is needed.
        if (view.getTag() instanceof Adapter.Holder) {
            Adapter.Holder holder = (Adapter.Holder) view.getTag();
            holder.toggleSelectState();
        }
    }

    private HttpTask _task;

    private void trySubscribe() {
        JSONArray array = new JSONArray();

        // Collects the IDs in list order. With nothing selected, only a prompt is shown and no
        // request is sent.
        for (AccountInfo account : _accounts) {
            if (account.selected) {
                array.put(account.id);
            }
        }

        // 没有选择任何账号
        if (array.length() == 0)
            ToastUtil.showLENGTH_SHORT("请选择公众号");
        else {
            SDProgressHUD.showProgressHUB(this);

            JSONObject obj = new JSONObject();
            try {
                obj.put("pids", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ServerConfig.fillHeaderInfo(obj);
            String url = ServerConfig.urlWithSuffix("/pubaccount/manual_subscribe");
            HttpEngine http = AppInstances.getHttpEngine();

            _task = new PostTask(url, http, obj, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first so onDestroy will not cancel a finished request; the HUD is
                    // dismissed for both outcomes.
                    _task = null;
                    SDProgressHUD.dismiss(ActivitySelectAccountsToSubscribe.this);

                    if (task.m_result._succ) {
                        UMAnalyticsHelper.reportEvent(ActivitySelectAccountsToSubscribe.this,
                                UMAnalyticsHelper.kEventDiscoverySearch,
                                UMAnalyticsHelper.kTagDiscoverySearchSubscriptionSuccess);

                        ToastUtil.showLENGTH_SHORT("订阅成功");

                        JSONArray array = null;
                        LogEx.i("ret data: " + task.m_result._data.toString());
                        // Each object in the returned "list" becomes an OfficialAccountBaseInfo,
                        // and non-object entries are skipped. A missing list leaves adds empty.
                        array = task.m_result._data.optJSONArray("list");
                        ArrayList<OfficialAccountBaseInfo> adds = new ArrayList<OfficialAccountBaseInfo>();
                        if (null != array) {
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject obj = array.optJSONObject(i);
                                if (null != obj) {
                                    OfficialAccountBaseInfo info = new OfficialAccountBaseInfo();
                                    info.parseJSONObject(obj);
                                    adds.add(info);
                                }
                            }
                        }

                        // The new accounts are placed before existing ones, the subscribe screen
                        // is switched to its accounts tab, and then RESULT_OK tells
                        // ActivityInputAccountName to finish too.
                        AppInstances.getSubscribedAccountManager().addItemsToFront(adds);
                        ActivitySubscribe.showSubscribeAccountsFragment();

                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // On failure the screen stays open with its selection intact, so the user
                        // can retry.
                        ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                    }
                }
            });

            _task.execute();
        }
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return _accounts.size();
        }

        @Override
        public Object getItem(int position) {
            // Row clicks go through the view tag and not getItem or getItemId, so these
            // placeholder values are not read by this class.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A new Holder inflates the row and stores itself as the row's tag. A recycled view
            // reuses the holder in its tag, and setData rebinds it to the account at this
            // position.
            if (convertView == null)
                holder = new Holder(ActivitySelectAccountsToSubscribe.this);
            else
                holder = (Holder) convertView.getTag();

            holder.setData(_accounts.get(position));

            return holder.viewRoot;
        }

        private class Holder {
            private Context _context;
            private AccountInfo _data;

            private View viewRoot;
            private View vCoverBg;
            private NetworkImageView ivAccountAvatar;
            private TextView tvAccountName;
            private TextView tvAccountBrief;
            private ImageView ivSelectState;
            private View dividerLine;

            public Holder(Context context) {
                _context = context;
                // Inflated without a parent; the ListView attaches the returned view itself.
                viewRoot = LayoutInflater.from(context).inflate(R.layout.view_select_account_list_item, null);
                viewRoot.setTag(this);

                vCoverBg = viewRoot.findViewById(R.id.vCoverBg);
                ivAccountAvatar = (NetworkImageView) viewRoot.findViewById(R.id.ivAccountAvatar);
                tvAccountName = (TextView) viewRoot.findViewById(R.id.tvAccountName);
                tvAccountBrief = (TextView) viewRoot.findViewById(R.id.tvAccountBrief);
                ivSelectState = (ImageView) viewRoot.findViewById(R.id.ivSelectState);
                dividerLine = viewRoot.findViewById(R.id.dividerLine);
            }

            public void setData(AccountInfo data) {
                _data = data;

                // Skin colours are reapplied on every bind, so recycled rows follow the current
                // day or night mode.
                setSkinMode();

                ivAccountAvatar.setImageUrl(data.avatar, NetService.getInstance(_context).getImageLoader());
                tvAccountName.setText(data.name);
                tvAccountBrief.setText(data.brief);
                // The icon is driven from the model, so a recycled row shows the selection of its
                // new account rather than its old one.
                ivSelectState.setSelected(data.selected);
            }

            private void setSkinMode() {
                if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
                    viewRoot.setBackgroundResource(R.drawable.common_item_click_selector);
                    vCoverBg.setBackgroundResource(R.drawable.cover_bg);
                    tvAccountName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
                    dividerLine.setBackgroundResource(R.color.divide_line_day);
                } else {
                    viewRoot.setBackgroundResource(R.drawable.item_click_selector_night);
                    vCoverBg.setBackgroundResource(R.drawable.cover_bg_night);
                    tvAccountName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
                    dividerLine.setBackgroundResource(R.color.divide_line_night);
                }
            }

            public void toggleSelectState() {
                // Flips the shared AccountInfo and then mirrors the new value on the icon.
                _data.selected = !_data.selected;
                ivSelectState.setSelected(_data.selected);
            }
        }
    }

    /**
     * Row model parsed from the JSON extra. Selected starts false and is changed only by
     * toggleSelectState.
     */
    private class AccountInfo {
        public String id;
        public String name;
        public String avatar;
        public String brief;

        public boolean selected;
    }
}
