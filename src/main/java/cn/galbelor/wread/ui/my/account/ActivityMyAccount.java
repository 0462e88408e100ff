/*
 * Shows the account's phone number and offers entries to change the phone number or the password.
 * It takes the shared Account in initData, and each click opens a modify screen and reports an
 * analytics event. A successful phone-number result runs initViews again, so the label is read
 * afresh from the account.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;

public class ActivityMyAccount  extends ActivityBase implements View.OnClickListener {

    private NavigationBar navBar;
    private RelativeLayout relaPhoneNumber;
    private TextView tvModifyPassword;

    private TextView tvPhoneNumber;

    private Account account;

    /**
     * Only the phone screen is opened with this code; the password screen is opened without a
     * result, so only phone changes refresh this view.
     */
    private final int REQUEST_CODE_MODIFY_PHONE_NUMBER = 25;

    /**
     * Started without a result, so the caller hears nothing about changes made here.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, ActivityMyAccount.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyAccount, UMAnalyticsHelper.kTagMyAccountEnter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_account;
    }

    @Override
    protected boolean initData() {
        account = AppInstances.getAccount();
        return true;
    }

    @Override
    protected void getViews() {
        navBar = (NavigationBar) findViewById(R.id.navBar);
        relaPhoneNumber = (RelativeLayout) findViewById(R.id.relaPhoneNumber);

        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvModifyPassword = (TextView) findViewById(R.id.tvModifyPassword);
    }

    @Override
    protected void initViews() {
        // Reads the account set in initData; this also runs again after a phone change.
        String phone = account.getPhoneNumber();
        tvPhoneNumber.setText(phone);
    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
        relaPhoneNumber.setOnClickListener(this);
        tvModifyPassword.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }


    @Override
    public void onClick(View v) {
        // The event is reported for every click, so a back tap or an unhandled id sends an empty
        // tag.
        String tag = "";
        switch (v.getId()) {
            case R.id.vgNavbarLeft:
                finish();
                break;
            case R.id.relaPhoneNumber:
                tag = UMAnalyticsHelper.kTagMyAccountPhone;
                ActivityModifyPhoneNumber.open(this, REQUEST_CODE_MODIFY_PHONE_NUMBER);
                break;
            case R.id.tvModifyPassword:
                tag = UMAnalyticsHelper.kTagMyAccountChangePassword;
                ActivityModifyPassword.open(this);
                break;
            default:
                break;
        }
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyAccount, tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results leave the shown number as it was.
        if(requestCode == REQUEST_CODE_MODIFY_PHONE_NUMBER) {
            if(resultCode == RESULT_OK) {
                initViews();
            }
        }
    }
}
