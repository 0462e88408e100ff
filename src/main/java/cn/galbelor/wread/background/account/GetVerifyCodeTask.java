/*
 * Posts the phone number, code type and current token to the server endpoint chosen by the type,
 * then hands the returned hash to the listener. AccountImpl.verificationCodeCompare can later
 * check a typed code against that hash. AccountTaskImp keeps one instance and cancels its task
 * field before starting another.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerifyCodeTask implements HttpTask.Listener {
    /**
     * Each type has a wire name from toString (reg, pwd or bind), sent as the type field, and an
     * integer from 1 to 3 from toInt.
     */
    public enum KVerifyCodeType {kRegister(1), kFindPassword(2), kModifyPhoneNumber(3);
        private int value ;
        KVerifyCodeType(int v) {
            value = v;
        }
        @Override
        public String toString() {
            return equals(kRegister) ? "reg" : equals(kFindPassword) ? "pwd" : equals(kModifyPhoneNumber) ? "bind" : null;
        }

        public int toInt() {
            return value;
        }

        /**
         * Looks a type up by its integer, alongside the built-in lookup by name. For example, 2
         * gives kFindPassword, and an unmatched value such as 4 gives null.
         */
        public static KVerifyCodeType valueOf(int value) {
            for (KVerifyCodeType k: values()) {
                if(k.toInt() == value) {
                    return k;
                }
            }
            return null;
        }
    }

    private String phone;
    private KVerifyCodeType type;
    private OnGettedFinishedListener listener;
    /**
     * Package-private so AccountTaskImp can cancel the running request; it is null until execute
     * runs.
     */
    HttpTask task;

    public GetVerifyCodeTask(String phone, KVerifyCodeType type, OnGettedFinishedListener l) {
        this.phone = phone;
        this.type = type;
        this.listener = l;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("phone", phone);
            postData.put("type", type.toString());
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Adds the shared header fields after the request fields are set.
        ServerHelper.fillHeaderInfo(postData);
        HttpEngine engine = AppInstances.getHttpEngine();
        String url = null;
        // The endpoint follows the type; a null type has already thrown at type.toString() above.
        if(type.equals(KVerifyCodeType.kRegister)) {
           url = ServerHelper.urlWithSuffix("/verifycode/register");
        }else if (type.equals(KVerifyCodeType.kFindPassword)) {
           url = ServerHelper.urlWithSuffix("/verifycode/password");
        }else if (type.equals(KVerifyCodeType.kModifyPhoneNumber)) {
           url = ServerHelper.urlWithSuffix("/verifycode/update_phone");
        }
        task = new PostTask(url, engine, postData, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // On success, hash_code is passed as the hashCode argument, or an empty string if the
        // field is missing.
        if(task.m_result._succ) {
            JSONObject data = task.m_result._data;
            if(data != null) {
                String verifyNumber = data.optString("hash_code");
                listener.onGettedFinished(true, verifyNumber, false, null);
            }
        }else {
            // Error code -4 sets the specialError flag so the listener can treat it separately;
            // every other failure passes false together with the server message.
            if(task.m_result._errorCode == -4) { // 特殊错误, 执行特殊处理.
                listener.onGettedFinished(false, null, true, task.m_result.errMsg());
            }else{
                listener.onGettedFinished(false, null, false, task.m_result.errMsg());
            }
        }
    }

    public interface OnGettedFinishedListener {
        /**
         * Receives the success flag, the hash on success, and the special-error flag and message
         * on failure; null fills the arguments that do not apply.
         */
        void onGettedFinished(boolean success, String hashCode, boolean specialError, String errorMessage);
    }
}
