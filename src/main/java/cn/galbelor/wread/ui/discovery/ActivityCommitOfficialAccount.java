/*
 * Lets the user suggest a public account to the server by entering a name and an optional account.
 * open stores the name in a static field and starts the activity, and initViews pre-fills the name
 * box from it. Tapping submit checks the trimmed name, builds a JSON body, adds header info and
 * posts it to the submit endpoint. On success the screen shows a toast and closes; on failure it
 * shows the server's error message. The navigation bar's left view hides the keyboard and closes
 * the screen.
 */
package cn.galbelor.wread.ui.discovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommitOfficialAccount extends ActivityBase implements View.OnClickListener
{

    private NavigationBar navBar;

    private EditText etSubmitName;

    private EditText etSubmitAccount;

    private Button bnSubmit;

    /**
     * Written by open before the activity starts and read in initViews; being static, it carries
     * the name without an Intent extra, and the most recent call to open decides what is shown.
     */
    private static String submitName;


    public static void open(Activity activity,String name){
        submitName=name;
        Intent i=new Intent(activity,ActivityCommitOfficialAccount.class);
        activity.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_search_edit;
    }

    @Override
    protected boolean initData()
    {
        return true;
    }

    @Override
    protected void getViews()
    {
        navBar=(NavigationBar)findViewById(R.id.navBar);
        etSubmitName=(EditText)findViewById(R.id.etSubmitName);
        etSubmitAccount=(EditText)findViewById(R.id.etSubmitAccount);

        bnSubmit=(Button)findViewById(R.id.bnSubmit);

    }

    @Override
    protected void initViews()
    {

        // Pre-fills the name box with the value handed to open, so the user only has to add the
        // account.
        etSubmitName.setText(submitName);
    }

    @Override
    protected void registerListeners()
    {
        navBar.getLeftView().setOnClickListener(this);

        bnSubmit.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode)
    {

    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.vgNavbarLeft:
                // Hides the keyboard before finishing so it does not stay up after the screen
                // closes.
                AndroidPlatformUtil.hideSoftInput(ActivityCommitOfficialAccount.this);
                finish();
                break;

            // The analytics event below is reported on every tap, including taps that
            // submitSuggestAccount rejects for an empty name.
            case R.id.bnSubmit:
                //提交
                submitSuggestAccount();

                //友盟
                UMAnalyticsHelper.reportEvent(this,UMAnalyticsHelper.kEventDiscoverySearch,UMAnalyticsHelper.kTagDiscoverySearchSubmitSubject);
            break;
        }
    }

    /**
     * Trimmed, so a name made only of spaces counts as empty and is rejected by
     * submitSuggestAccount.
     */
    private String getInputNameText(){
        return etSubmitName.getText().toString().trim();
    }

    private String getInputAccountText(){
        return etSubmitAccount.getText().toString().trim();
    }

    private void submitSuggestAccount(){


        // Example: an input of three spaces trims to an empty string, so no request is sent and
        // only the not-yet-entered toast appears.
        if(!TextUtils.isEmpty(getInputNameText())){
            AndroidPlatformUtil.hideSoftInput(ActivityCommitOfficialAccount.this);

            JSONObject data = new JSONObject();
            try
            {
                data.put("name",getInputNameText());

                // A blank account is left out of the body entirely rather than sent as an empty
                // string.
                if(!getInputAccountText().equals(""))
                data.put("account",getInputAccountText());

            } catch (JSONException e)
            {
                // A JSONException is only printed, and the request is still sent with whatever
                // keys were already added.
                e.printStackTrace();
            }
            // Header info is merged into the same object after name and account, so it is sent
            // together with them.
            ServerHelper.fillHeaderInfo(data);

            HttpEngine httpEngine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/pubaccount/submit");
            // On failure the screen stays open with the inputs kept, so the user can edit and
            // submit again.
            HttpTask suffocusTask = new PostTask(url, httpEngine, data, new HttpTask.Listener()
            {
                @Override
                public void onTaskFinish(HttpTask task)
                {
                    if(task.m_result._succ){
                        //成功
                        ToastUtil.showLENGTH_SHORT("提交成功");
                        ActivityCommitOfficialAccount.this.finish();
                    }else {
                        //失败
                        ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                    }
                }
            });
            suffocusTask.execute();

        }else {
            ToastUtil.showLENGTH_SHORT("还未输入内容");
        }

    }
}
