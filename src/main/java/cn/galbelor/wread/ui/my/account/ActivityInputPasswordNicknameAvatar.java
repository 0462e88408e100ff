/*
 * Runs the last registration step: nickname and password, plus an optional avatar from the camera
 * or the gallery. The phone and verify code come through the intent built by open(). trySubmit
 * checks the fields and calls userRegister. Its callback then shows the error, uploads the avatar
 * through setAvatar, or finishes. Both avatar sources write to the one temp file outputFile, and
 * _hasAvatar is set only after a decoded bitmap is shown. The progress HUD covers the whole
 * request chain and blocks the back key until it is dismissed.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.StringUtil;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.SetAvatarTask;
import cn.galbelor.wread.background.account.UserRegisterFields;
import cn.galbelor.wread.background.account.UserRegisterTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.io.File;
import java.util.ArrayList;

/**
 * 注册的最后一步: 输入昵称、密码, 可选头像。注册成功即为登录, 选了头像则随后上传,
 * 完成后以 RESULT_OK 返回。
 */
public class ActivityInputPasswordNicknameAvatar extends ActivityBase implements View.OnClickListener,
        XCEditSheet.OnEditItemSelectedListener, UserRegisterTask.OnRegisterFinishedListener,
        SetAvatarTask.OnSetAvatarFinishListener {

    private static final String kKeyPhone = "phone";
    private static final String kKeyVerifyCode = "verifyCode";
    /**
     * Tags of the two sheet items, matched in onEditItemSelected; they are separate from the
     * request codes kSelectAvatar and kTakeAvatar, which onActivityResult matches.
     */
    private static final int kSelectPhoto = 0x2b;
    private static final int kTakePhoto = 0x29;
    /**
     * Side-length limit in px passed when saving either source and again when decoding the bitmap
     * for display.
     */
    private static final int kPhotoMaxSaveSideLen = 800;
    private static final int kSelectAvatar = 1;
    private static final int kTakeAvatar = 2;

    private ImageView ivAvatar;
    private EditText etNickName;
    private EditText etPassword;

    private String _phone;
    private String _verifyCode;
    private File outputFile; // 选中的头像 (压缩后)
    /**
     * Set only after an avatar bitmap has been decoded and shown; onRegisterFinished uses it to
     * decide whether to upload.
     */
    private boolean _hasAvatar;

    /**
     * The caller receives RESULT_OK only after registration succeeds, whether or not the avatar
     * upload also succeeds.
     */
    public static void open(Activity activity, String phone, String verifyCode, int requestCode) {
        Intent intent = new Intent(activity, ActivityInputPasswordNicknameAvatar.class);
        intent.putExtra(kKeyPhone, phone);
        intent.putExtra(kKeyVerifyCode, verifyCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_password_nickname_avatar;
    }

    @Override
    protected boolean initData() {
        _phone = getIntent().getStringExtra(kKeyPhone);
        _verifyCode = getIntent().getStringExtra(kKeyVerifyCode);
        // One temp path serves both camera and gallery, so each new pick overwrites the previous
        // image.
        outputFile = new File(AppInstances.getPathManager().avatarTempPath());
        return true;
    }

    @Override
    protected void getViews() {
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        etNickName = (EditText) findViewById(R.id.etNickName);
        etPassword = (EditText) findViewById(R.id.etPassword);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void registerListeners() {
        ivAvatar.setOnClickListener(this);
        findViewById(R.id.bnNext).setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAvatar: {
                AndroidPlatformUtil.hideSoftInput(this);
                ArrayList<XCEditSheet.Item> items = new ArrayList<XCEditSheet.Item>();
                items.add(new XCEditSheet.Item(kTakePhoto, 0, "拍照"));
                items.add(new XCEditSheet.Item(kSelectPhoto, 0, "从手机相册中选择"));
                XCEditSheet.show(this, "选择头像", items, this, _appAttriManager.currentSkinIsDayMode());
            }
            break;
            case R.id.bnNext:
                trySubmit();
                break;
            default:
                break;
        }
    }

    private void trySubmit() {
        // Both fields are trimmed, so a nickname made only of spaces counts as empty.
        String nickName = etNickName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtil.showLENGTH_SHORT("请输入昵称");
        } else if (!StringUtil.checkPassword(password)) {
            ToastUtil.showLENGTH_SHORT("密码格式错误");
        } else {
            AndroidPlatformUtil.hideSoftInput(this);
            // The HUD stays up across registration and the avatar upload. It is dismissed only on
            // a registration failure or in finishRegister.
            SDProgressHUD.showProgressHUB(this);
            AppInstances.getAccountTask().userRegister(
                    new UserRegisterFields(_phone, _verifyCode, nickName, password), this);
        }
    }

    @Override
    public void onEditItemSelected(int tag) {
        // Both choices pass the same file Uri as EXTRA_OUTPUT; for the camera this is where the
        // photo is written, and onActivityResult then recompresses it in place.
        Uri outputFileUri = Uri.fromFile(outputFile);
        if (kSelectPhoto == tag) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(pickIntent, kSelectAvatar);
        } else if (kTakePhoto == tag) {
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(takeIntent, kTakeAvatar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current avatar image and _hasAvatar unchanged.
        if (RESULT_OK != resultCode) {
            return;
        }
        boolean saved = false;
        if (kSelectAvatar == requestCode) {
            // Gallery result: the picked image referenced by data is saved into outputFile within
            // the side limit.
            saved = Util.savePictureFromIntentToFile(data, getContentResolver(), kPhotoMaxSaveSideLen, outputFile);
        } else if (kTakeAvatar == requestCode) {
            // Camera result: source and target are the same file, so the photo is recompressed
            // onto itself.
            saved = Util.compressPicture(outputFile, outputFile, 80, kPhotoMaxSaveSideLen);
        }
        // If saving fails or decoding returns null, nothing on screen changes and no avatar will
        // be uploaded unless an earlier pick succeeded.
        Bitmap bitmap = saved ? Util.loadImage(outputFile.getPath(), kPhotoMaxSaveSideLen) : null;
        if (null != bitmap) {
            ivAvatar.setImageBitmap(Util.toRoundBitmap(bitmap, true));
            _hasAvatar = true;
        }
    }

    @Override
    public void onRegisterFinished(boolean res, String errorMessage) {
        // Registration failed: the HUD is dismissed and the screen stays open for another try.
        if (!res) {
            SDProgressHUD.dismiss(this);
            ToastUtil.showLENGTH_SHORT(errorMessage);
        } else if (_hasAvatar) {
            // The HUD stays shown during the upload; onSetAvatarFinish ends the flow.
            AppInstances.getAccountTask().setAvatar(outputFile.getPath(), this);
        } else {
            finishRegister();
        }
    }

    @Override
    public void onSetAvatarFinish(boolean res, String tips) {
        // 注册已成功, 头像上传失败只提示
        if (!res) {
            ToastUtil.showLENGTH_SHORT(tips);
        }
        // Reached on both upload outcomes, because registration has already succeeded.
        finishRegister();
    }

    /**
     * Common end of both success paths: hide the HUD, toast, and return RESULT_OK to the opener.
     */
    private void finishRegister() {
        SDProgressHUD.dismiss(this);
        ToastUtil.showLENGTH_SHORT("注册成功");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // 请求进行中不响应返回键
        if (!SDProgressHUD.isShowing(this)) {
            super.onBackPressed();
        }
    }
}
