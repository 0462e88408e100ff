// Stand-in for the Umeng social SDK (com.umeng.socialize), which is not rebuilt here.
// No platform SSO is set up, so there is never an SSO handler for a request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    public boolean mShowToast = true;

    public void closeToast() {
        mShowToast = false;
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
