/*
 * Shows the account's avatar, nickname and phone number and lets the user change them. Tapping the
 * avatar opens a sheet, and its choice starts either the gallery picker or the camera, both aimed
 * at the same temporary file held in outputFile. onActivityResult then scales the picked image or
 * compresses the photo into that file, copies it to a timestamped tempFile and sends the copy to
 * the system crop screen, which writes a square result back into outputFile. After cropping, the
 * result is shown as a round bitmap and uploaded under a progress HUD that blocks the back key
 * until onSetAvatarFinish dismisses it.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.FileEx;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.account.AccountTask;
import cn.galbelor.wread.background.account.SetAvatarTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.io.File;
import java.util.ArrayList;

public class ActivityAvatarAndNickName extends ActivityBase
                    implements View.OnClickListener,
                    Picture.PictureDownloadListener,
                    XCEditSheet.OnEditItemSelectedListener,
                    SetAvatarTask.OnSetAvatarFinishListener {
    /**
     * Tags for the sheet items, handled in onEditItemSelected; they are separate from the request
     * codes below, which onActivityResult matches.
     */
    private static final int kTakePhoto = 41;
    private static final int kSelectPhoto = 43;

    /**
     * Longest side, in pixels, for the picked image, the compressed camera photo and the bitmap
     * loaded for display.
     */
    private static final int kPhotoMaxSaveSideLen = 800;

    private NavigationBar navBar;
    private RelativeLayout relaNickName;
    private RelativeLayout relaAvatar;
    private RelativeLayout relaPhoneNumber;
    private TextView tvModifyPassword;

    private TextView tvNickName;
    private TextView tvPhoneNumber;
    private ImageView ivAvatar;

    private Account account;

    private ArrayList<XCEditSheet.Item> actionSheetItems;

    private final int kSelectAvatar = 1; // 选择图片
    private final int kTakeAvatar = 2;     // 拍照

    private final int kSetNickName = 3;   // 设置昵称
    private final int kStartPhotoZoom = 4;// 开始裁剪
    private final int REQUEST_CODE_MODIFY_PHONE_NUMBER = 25;

    /**
     * The one file every avatar step uses: picker and camera target, scaled or compressed image,
     * crop output, and the path uploaded.
     */
    private File outputFile;
    /**
     * Replaced on each crop start after the old copy is deleted, and deleted again in onDestroy.
     */
    private File tempFile; // 裁剪时的临时文件

    /**
     * The caller supplies its own request code.
     */
    public static void open(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityAvatarAndNickName.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyInfo, UMAnalyticsHelper.kTagMyInfoEnter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_account_info;
    }

    @Override
    protected boolean initData() {
        account = AppInstances.getAccount();
        initSheet();
        return true;
    }

    @Override
    protected void getViews() {
        navBar = (NavigationBar) findViewById(R.id.navBar);
        relaAvatar = (RelativeLayout) findViewById(R.id.relaAvatar);
        relaNickName = (RelativeLayout) findViewById(R.id.relaNickName);
        relaPhoneNumber = (RelativeLayout) findViewById(R.id.relaPhoneNumber);
        tvNickName = (TextView) findViewById(R.id.tvNickName);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvModifyPassword = (TextView) findViewById(R.id.tvModifyPassword);
    }

    @Override
    protected void initViews() {
        // Reads the account fetched in initData, so that must have run first.
        String nickName = account.getNickName();
        String phoneNum = account.getPhoneNumber();
        tvNickName.setText(nickName);
        tvPhoneNumber.setText(phoneNum);
        initAvatar();
    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
        relaAvatar.setOnClickListener(this);
        relaNickName.setOnClickListener(this);
        relaPhoneNumber.setOnClickListener(this);
        tvModifyPassword.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
    }
    /**
     * The sheet's items are built once. onClick shows them in the skin in use at the time.
     */
    private void initSheet() {
        actionSheetItems = new ArrayList<>();
        actionSheetItems.add(new XCEditSheet.Item(kTakePhoto, 0, "拍照"));
        actionSheetItems.add(new XCEditSheet.Item(kSelectPhoto, 0, "从手机相册中选择"));
    }
    private void initAvatar() {
        // If the bitmap is not loaded yet, the view is filled later by onPictureDownloadFinish.
        Picture picture = account.getAvatar();
        if (picture.getBitmap() != null) {
            ivAvatar.setImageBitmap(picture.getBitmap());
        }
        else {
            picture.registerPictureDownloadListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The event is reported for every click, so a back tap or an unhandled id is sent with an
        // empty tag.
        String tag = "";
        switch (v.getId()) {
            case R.id.vgNavbarLeft:
                finish();
                break;
            case R.id.relaNickName:
            {
                tag = UMAnalyticsHelper.kTagMyInfoNickname;
                Account account = AppInstances.getAccount();
                ActivityModifyNickName.open(this, account.getNickName(), kSetNickName);
                break;
            }

            case R.id.relaAvatar:
                tag = UMAnalyticsHelper.kTagMyInfoAvatar;
                // The keyboard is hidden before the sheet appears, and the sheet takes the current
                // day or night mode.
                AndroidPlatformUtil.hideSoftInput(this);
                XCEditSheet.show(this, "选择头像", actionSheetItems, this,
                        AppInstances.getAppAttriManager().currentSkinIsDayMode());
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
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyInfo, tag);
    }

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean res, int errCode, String tips) {
        // On failure the avatar view keeps what it showed, and the tips text is toasted.
        if (res) {
            ivAvatar.setImageBitmap(pic.getBitmap());
        }
        else {
            ToastUtil.showLENGTH_SHORT(tips);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered in every case, even when initAvatar found the bitmap loaded and never
        // registered.
        account.getAvatar().unregisterPictureDownloadListener(this);
        if (tempFile != null) {
            tempFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first goes to an open edit sheet; the activity closes only if the sheet did not
        // take it and no HUD is showing.
        if (!XCEditSheet.onBackPressed(this) &&
                !SDProgressHUD.isShowing(this)) { // 更换头像任务进行中，不允许退出
            super.onBackPressed();
        }
    }

    @Override
    public void onEditItemSelected(int tag) {
        // A tag other than the two sheet items still reports the event, with an empty tag.
        String eventTag = "";
        switch(tag) {
            case kSelectPhoto: {
                eventTag = UMAnalyticsHelper.kTagMyInfoAvatarFromPhoto;
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The target file is rebuilt at the same path on each choice, and every later step
                // uses outputFile.
                outputFile = new File(AppInstances.getPathManager().avatarTempPath());
                Uri outputFileUri = Uri.fromFile(outputFile);
                // Whatever the picker does with this extra, onSelectFormSystem writes the image
                // from the returned intent into outputFile itself.
                i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(i, kSelectAvatar);
                break;
            }
            case kTakePhoto: {
                eventTag = UMAnalyticsHelper.kTagMyInfoAvatarFromCamera;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                outputFile = new File(AppInstances.getPathManager().avatarTempPath());
                Uri outputFileUri = Uri.fromFile(outputFile);
                // The camera writes the full photo to outputFile, which is why onTakePhotoSucced
                // never reads the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(intent, kTakeAvatar);
                break;
            }
        }
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyInfo, eventTag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both avatar sources write to the same temp path, so it is set again after a recreation.
        if (outputFile == null) {
            outputFile = new File(AppInstances.getPathManager().avatarTempPath());
        }
        // Each branch acts only on RESULT_OK, so a cancelled picker, camera or crop leaves the
        // shown avatar as it was.
        if (kSelectAvatar == requestCode) { // 从系统返回选择的图片
            if (RESULT_OK == resultCode) {
                onSelectFormSystem(data);
            }
        }
        else if (kTakeAvatar == requestCode) {
            if (RESULT_OK == resultCode) {
                onTakePhotoSucced(data);
            }
        }
        else if (kStartPhotoZoom == requestCode) {
            if (RESULT_OK == resultCode) {
                // The avatar is shown before the upload starts, so the new picture appears even if
                // the upload later fails.
                showAvatar();
                trySubmitToServer();
            }
        }
        else if (kSetNickName == requestCode) {
            if (RESULT_OK == resultCode) {
                // Both texts are read again from the shared account rather than from the returned
                // intent.
                String nickName = account.getNickName();
                String phoneNum = account.getPhoneNumber();
                tvNickName.setText(nickName);
                tvPhoneNumber.setText(phoneNum);
            }
        } else if(requestCode == REQUEST_CODE_MODIFY_PHONE_NUMBER) {
            if(resultCode == RESULT_OK) {
                String phoneNum = account.getPhoneNumber();
                tvPhoneNumber.setText(phoneNum);
            }
        }
    }

    private void onSelectFormSystem(Intent data) {
        // Writes the image from the returned intent into outputFile with its longest side at most
        // kPhotoMaxSaveSideLen; cropping starts only if this succeeds, and otherwise nothing
        // happens.
        if (Util.savePictureFromIntentToFile(data, getContentResolver(),
                kPhotoMaxSaveSideLen, outputFile)) {
            startPhotoZoom(outputFile);
        }
    }

    /**
     * Compresses srcFile into dstFile at quality 80 under the same side limit; on failure it
     * toasts and returns false.
     */
    private boolean compressPhoto(File srcFile, File dstFile) {
        boolean res = true;
        if (!Util.compressPicture(srcFile, dstFile, 80, kPhotoMaxSaveSideLen)) {
            Toast.makeText(this, "保存照片失败", Toast.LENGTH_SHORT).show();
            res = false;
        }
        return res;
    }

    private void showAvatar() {
        // A null result, when outputFile cannot be loaded, leaves the old avatar in the view.
        Bitmap bitmap = Util.loadImage(outputFile.getPath(), kPhotoMaxSaveSideLen);
        if (bitmap != null) {
            bitmap = Util.toRoundBitmap(bitmap, true);
            ivAvatar.setImageBitmap(bitmap);
        }
    }

    private void trySubmitToServer() {
        // The HUD stays up until onSetAvatarFinish dismisses it, and it blocks back presses
        // meanwhile.
        SDProgressHUD.showProgressHUB(this);
        AccountTask accountTask = AppInstances.getAccountTask();
        accountTask.setAvatar(outputFile.getPath(), this);
    }

    private void onTakePhotoSucced(Intent data) {
        // Source and destination are the same file, so the photo is compressed in place before
        // cropping.
        if (compressPhoto(outputFile, outputFile)) {
            startPhotoZoom(outputFile);
        }
    }

    // 打开裁剪页面
    public void startPhotoZoom(File file) {
        // Only one crop copy is kept, so the previous copy is deleted before a new one is made.
        if (tempFile != null) {
            tempFile.delete();
        }
        // The copy is named as the file path plus a dot and the current millis, so the crop reads
        // a file other than the outputFile it writes.
        tempFile = new File(file.getPath() + "." + System.currentTimeMillis());
        LogEx.i("tempFile: " + tempFile.getPath());
        FileEx.CopyFile(file, tempFile);
        Uri uri = Uri.fromFile(tempFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        // Together with the 1:1 ratio, this makes the uploaded avatar a 200 by 200 square.
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        // 注意这里是保存到实际的文件
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // No bitmap comes back in the result intent, so the kStartPhotoZoom branch reads
        // outputFile instead.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, kStartPhotoZoom);
    }

    @Override
    public void onSetAvatarFinish(boolean res, String tips) {
        // The HUD is dismissed on success and failure alike, so back works again either way.
        SDProgressHUD.dismiss(this);
        if (res) {
            ToastUtil.showLENGTH_SHORT("头像设置成功");
        }
        else {
            ToastUtil.showLENGTH_SHORT(tips);
        }
    }
}
