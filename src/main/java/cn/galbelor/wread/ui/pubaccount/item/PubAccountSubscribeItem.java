/*
 * A list item view for a public account that shows its subscriber count and a subscribe toggle
 * icon, and changes the subscription through the shared SubscribedAccountManager when that icon is
 * tapped. setData binds an account and calls updateSubscribeInfo, which takes the icon's selected
 * state from whether the manager holds the account id. A tap sends cancelSubscribe or subscribe
 * depending on that selected state and blocks further taps until the callback or the next setData.
 * The callback adjusts the count on the account the request was for and refreshes views only if
 * the item still shows that account, since the item may have been rebound meanwhile.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ToastUtil;

public abstract class PubAccountSubscribeItem extends PubAccountBaseItem implements View.OnClickListener {
    protected TextView tvSubscribeCount;
    protected ImageView ivSubscribeState;
    private SubscribedAccountManager mSubscribeManager;
    /**
     * True while a subscribe or cancel request is pending, so repeated taps do not send a second
     * request; cleared by that request's callback or by setData.
     */
    private boolean mIsChangingSubscribeState;

    /**
     * Passed on to subscribe(); cancelling does not use it.
     */
    protected PubAccountFrom mFrom;

    public PubAccountSubscribeItem(Context context, int layoutRes, PubAccountFrom from) {
        this(context, null, layoutRes, from);
    }

    public PubAccountSubscribeItem(Context context, AttributeSet attrs, int layoutRes, PubAccountFrom from) {
        super(context, attrs, layoutRes);
        mFrom = from;
        tvSubscribeCount = (TextView) findViewById(R.id.tvSubscribeCount);
        ivSubscribeState = (ImageView) findViewById(R.id.ivSubscribeState);
        ivSubscribeState.setOnClickListener(this);

        // The manager is fetched only at runtime, not in the layout editor preview, so there it
        // stays null.
        if (!this.isInEditMode()) {
            mSubscribeManager = AppInstances.getSubscribedAccountManager();
        }
    }

    @Override
    protected void setData(PubAccountBaseInfo pubAccount) {
        super.setData(pubAccount);
        // Any pending request belonged to the previously bound account, and its callback will no
        // longer clear the flag because it compares against mPubAccount, so the flag is reset
        // here.
        mIsChangingSubscribeState = false;
        updateSubscribeInfo();
    }

    private void updateSubscribeInfo() {
        tvSubscribeCount.setText("订阅 " + mPubAccount._subsCount);
        // Selected means subscribed; onClickViewFollowState reads this state back to choose
        // between cancelling and subscribing.
        ivSubscribeState.setSelected(mSubscribeManager.containValue(mPubAccount._id));
    }

    @Override
    public void setSkinMode() {
        super.setSkinMode();
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            tvSubscribeCount.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            ivSubscribeState.setImageResource(R.drawable.subscribe_state_selector);

        } else {
            tvSubscribeCount.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            ivSubscribeState.setImageResource(R.drawable.subscribe_state_selector_night);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSubscribeState:
                onClickViewFollowState();

                break;
            default:
                break;
        }
    }

    protected void onClickViewFollowState() {
        if (!mIsChangingSubscribeState) {
            mIsChangingSubscribeState = true;
            // Captured so the callback updates the account the request was made for, even if
            // setData binds another account before the result arrives.
            final PubAccountBaseInfo account = mPubAccount;
            if (ivSubscribeState.isSelected()) {
                mSubscribeManager.cancelSubscribe(account, new SubscribedAccountManager.FollowTaskListener() {
                    @Override
                    public void result(boolean succ, String errMessage) {
                        // Only clear the flag if the item still shows this account; otherwise
                        // setData has already reset it for the new one.
                        if (account == mPubAccount) {
                            mIsChangingSubscribeState = false;
                        }
                        if (succ) {
                            // The count changes on the captured object even when the view has
                            // moved on, so it is right when shown again; e.g. 120 subscribers and
                            // a successful cancel gives "订阅 119".
                            account._subsCount--;
                            if (account == mPubAccount) {
                                updateSubscribeInfo();
                            }

                        } else {
                            // On failure the icon and count stay as they were and only the error
                            // message is shown.
                            ToastUtil.showLENGTH_SHORT(errMessage);
                        }
                    }
                });

            } else {
                mSubscribeManager.subscribe(mFrom, account, new SubscribedAccountManager.FollowTaskListener() {
                    @Override
                    public void result(boolean succ, String errMessage) {
                        if (account == mPubAccount) {
                            mIsChangingSubscribeState = false;
                        }
                        if (succ) {
                            account._subsCount++;
                            if (account == mPubAccount) {
                                updateSubscribeInfo();
                            }

                        } else {
                            ToastUtil.showLENGTH_SHORT(errMessage);
                        }
                    }
                });
            }
        }
    }

}
