/*
 * Uploads a local image as the account avatar and keeps a local copy in step. execute sends the
 * file at path under the form field avatar, with the token and header info, through an UploadTask.
 * onTaskFinish applies the returned member info to the shared account and saves it. It then copies
 * the same file to the avatar's cache path before notifying the optional listener.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.UploadTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAvatarTask implements HttpTask.Listener {
    public interface OnSetAvatarFinishListener {
        void onSetAvatarFinish(boolean succeeded, String errMsg);
    }

    private OnSetAvatarFinishListener listener;
    private HttpTask task;
    /**
     * Read twice: once for the upload and again after success for the cache copy, so the file must
     * still exist when the response arrives.
     */
    private String path;

    public SetAvatarTask(String path, OnSetAvatarFinishListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        // A failed put only prints the trace; the upload goes ahead.
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.fillHeaderInfo(postData);
        String url = ServerHelper.urlWithSuffix("/account/set_avatar");
        HttpEngine engine = AppInstances.getHttpEngine();
        ArrayList<HttpEngine.UploadFile> files = new ArrayList<>();
        files.add(new HttpEngine.UploadFile(new File(path), "avatar"));
        task = new UploadTask(url, engine, files, postData, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            AppInstances.getAccountImpl().parseMemberInfo(resData);
            saveAccountData();

            // The avatar is fetched after parseMemberInfo has run, so cachePath comes from the
            // account as just updated.
            Picture avatar = AppInstances.getAccount().getAvatar();
            FileEx.CopyFile(new File(path), new File(avatar.cachePath()));

            if (listener != null) {
                listener.onSetAvatarFinish(true, null);
            }
        } else {
            if (listener != null) {
                listener.onSetAvatarFinish(false, task.m_result.errMsg());
            }
        }
    }

    private boolean parseBasicAccountInfo(JSONObject object) {
        return object.optLong("mid") > 0;
    }

    private void saveAccountData() {
        AccountImpl account = AppInstances.getAccountImpl();
        account.saveToPreference();
    }
}
