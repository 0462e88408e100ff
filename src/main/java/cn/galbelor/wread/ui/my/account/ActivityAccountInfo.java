/*
 * Shows the current account's nickname, phone number and avatar, and lets the user change each
 * one. Changing the avatar runs as a chain of activity results. The edit sheet chooses camera or
 * gallery, and the image is saved or compressed into outputFile. A copy in tempFile goes to a crop
 * activity that writes back into outputFile. The cropped file is then shown as a round bitmap and
 * uploaded through the account task. Nickname and phone edits open other screens and refresh the
 * text only when those screens return RESULT_OK.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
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

public class ActivityAccountInfo extends ActivityBase implements View.OnClickListener,
        Picture.PictureDownloadListener, XCEditSheet.OnEditItemSelectedListener
        , SetAvatarTask.OnSetAvatarFinishListener {

    /**
     * These two are item tags for the edit sheet; they come back as the tag in onEditItemSelected
     * and are never used as request codes.
     */
    private static final int kSelectPhoto = 0x2b;
    private static final int kTakePhoto = 0x29;
    /**
     * Size limit passed to every save, compress and load of the avatar image, so the picked,
     * compressed and displayed versions share one bound.
     */
    private static final int kPhotoMaxSaveSideLen = 800;

    /**
     * Request codes matched in onActivityResult; each screen launched from here needs a distinct
     * value (1, 2, 3, 4 and 0x19 here) or its result would land in the wrong branch.
     */
    private final int kSelectAvatar = 1;
    private final int kTakeAvatar = 2;
    private final int kSetNickName = 3;
    private final int kStartPhotoZoom = 4;
    private final int REQUEST_CODE_MODIFY_PHONE_NUMBER = 0x19;

    private NavigationBar navBar;
    private RelativeLayout relaAvatar;
    private RelativeLayout relaNickName;
    private RelativeLayout relaPhoneNumber;
    private TextView tvNickName;
    private ImageView ivAvatar;
    private TextView tvPhoneNumber;
    private TextView tvModifyPassword;
    private Account account;
    /**
     * Copy of the image handed to the crop activity; at most one exists, replaced in
     * startPhotoZoom and deleted in onDestroy.
     */
    private File tempFile;
    /**
     * Gallery save, camera capture, compression, crop output, display and upload all read or write
     * this one path, so each step overwrites the previous step's image.
     */
    private File outputFile; //选择相册、拍照输出带压缩的图片文件

    /**
     * The caller's requestCode is only used to start this screen.
     */
    public static void open(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityAccountInfo.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "my_info", "页面进入事件");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_account_info;
    }

    @Override
    protected boolean initData() {
        // account must be set here before initViews and onDestroy use it; the avatar path comes
        // from the app-wide path manager.
        account = AppInstances.getAccount();
        outputFile = new File(AppInstances.getPathManager().avatarTempPath());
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
        String nickName = account.getNickName();
        String phoneNum = account.getPhoneNumber();
        tvNickName.setText(nickName);
        tvPhoneNumber.setText(phoneNum);
        initAvatar();

        if (TextUtils.isEmpty(phoneNum)) { //未绑定手机号时隐藏手机号信息
            findViewById(R.id.llPhoneInfo).setVisibility(View.GONE);
        }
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
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType curMode) {
    }

    /**
     * 初始化头像
     */
    private void initAvatar() {
        Picture picture = account.getAvatar();
        // A bitmap that is already loaded is shown at once; otherwise this screen waits for
        // onPictureDownloadFinish, and onDestroy removes that listener again.
        if (null != picture.getBitmap()) {
            ivAvatar.setImageBitmap(picture.getBitmap());
        } else {
            picture.registerPictureDownloadListener(this);
        }
    }

    @Override
    public void onClick(View view) {

        // The back case leaves tag empty, so an event with an empty label is still reported after
        // finish().
        String tag = "";

        switch (view.getId()) {
            case R.id.relaAvatar: //头像点击
                tag = "“头像”点击事件";
                selectAvatar();
                break;
            case R.id.relaNickName: //昵称点击
                tag = "“昵称”点击事件";
                // Re-reads the account from the app instances and shadows the field, so the
                // nickname screen gets the current value.
                Account account = AppInstances.getAccount();
                ActivityModifyNickName.open(ActivityAccountInfo.this, account.getNickName(), kSetNickName);
                break;
            case R.id.relaPhoneNumber: //手机号点击
                tag = "“手机号”点击事件";
                ActivityModifyPhoneNumber.open(this, REQUEST_CODE_MODIFY_PHONE_NUMBER);
                break;
            case R.id.tvModifyPassword: //修改密码点击
                tag = "“修改密码”点击事件";
                ActivityModifyPassword.open(this);
                break;
            case R.id.vgNavbarLeft: //返回
                finish();
                break;
            default:
                break;
        }

        //埋点统计
        UMAnalyticsHelper.reportEvent(this, "my_info", tag);
    }

    /**
     * 选择头像点击事件响应
     */
    private void selectAvatar() {

        AndroidPlatformUtil.hideSoftInput(this);
        String title = "选择头像";
        ArrayList<XCEditSheet.Item> items = new ArrayList<XCEditSheet.Item>();
        // Item ids kTakePhoto and kSelectPhoto are the values handed back as tag to
        // onEditItemSelected.
        items.add(new XCEditSheet.Item(kTakePhoto, 0, "拍照"));
        items.add(new XCEditSheet.Item(kSelectPhoto, 0, "从手机相册中选择"));

        // The sheet is styled to match the current day or night skin.
        boolean dayMode = AppInstances.getAppAttriManager().currentSkinIsDayMode();
        XCEditSheet.show(this, title, items, this, dayMode);

    }

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean res, int errCode, String tips) {
        // On failure the avatar view keeps whatever it showed before and only the tips text is
        // shown.
        if (res) {
            ivAvatar.setImageBitmap(pic.getBitmap());
        } else {
            ToastUtil.showLENGTH_SHORT(tips);
        }
    }

    @Override
    protected void onDestroy() {
        //及时取消注册，防止内存泄露
        account.getAvatar().unregisterPictureDownloadListener(this);

        // Only the crop copy is removed; the image in outputFile stays on disk.
        if (null != tempFile) {
            tempFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //加载框显示时不响应返回键
        if (!SDProgressHUD.isShowing(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEditItemSelected(int tag) {

        String eventTag = "";

        switch (tag) {
            case kSelectPhoto:
                eventTag = "选择头像“从手机相册选择”点击事件";
                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The gallery is given outputFile as EXTRA_OUTPUT, and onSelectFormSystem then
                // writes the picked image into that same file itself.
                Uri outputFileUri = Uri.fromFile(outputFile); //返回URI--指定存储路径
                pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(pickIntent, kSelectAvatar);
                break;
            case kTakePhoto:
                eventTag = "选择头像“拍照”操作点击事件";
                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full photo straight into outputFile, which
                // onTakePhotoSucced then compresses in place.
                Uri oUri = Uri.fromFile(outputFile); //返回URI--指定存储路径
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
                startActivityForResult(takeIntent, kTakeAvatar);
                break;
            default:
                break;
        }
        //埋点统计
        UMAnalyticsHelper.reportEvent(this, "my_info", eventTag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK ends the step with nothing changed; codes not listed here
        // fall through every branch.
        super.onActivityResult(requestCode, resultCode, data);

        //选择本地照片
        if (kSelectAvatar == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                onSelectFormSystem(data);
            }
        }
        //拍照
        else if (kTakeAvatar == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                onTakePhotoSucced(data);
            }
        }
        //获取截图Activity的返回结果
        else if (kStartPhotoZoom == requestCode) {
            // After cropping, outputFile holds the cropped square image, so showing it and
            // uploading it both read that file.
            if (Activity.RESULT_OK == resultCode) {
                //显示头像
                showAvatar();
                //提交头像到服务器
                trySubmitToServer();
            }
        }
        // 设置昵称返回页面标识
        else if (kSetNickName == requestCode) {
            // The nickname screen updates the account itself; here both values are only re-read
            // and shown.
            if (Activity.RESULT_OK == resultCode) {
                //显示昵称和手机号
                String nickName = account.getNickName();
                String phoneNum = account.getPhoneNumber();
                tvNickName.setText(nickName);
                tvPhoneNumber.setText(phoneNum);
            }
        }
        else if(requestCode == REQUEST_CODE_MODIFY_PHONE_NUMBER){
            if(resultCode == Activity.RESULT_OK){
                String phoneNum = account.getPhoneNumber();
                tvPhoneNumber.setText(phoneNum);
            }
        }
    }

    private void onSelectFormSystem(Intent data) {

        //保存图片到某个文件路径
        if (Util.savePictureFromIntentToFile(data, getContentResolver(), kPhotoMaxSaveSideLen, outputFile)) {
            startPhotoZoom(outputFile);
        }

    }

    /**
     * Returns true when Util.compressPicture succeeds with quality 80 and the side limit, and
     * shows a toast on failure. photoFile and outFile may be the same file, as in
     * onTakePhotoSucced.
     */
    private boolean compressPhoto(File photoFile, File outFile) {

        boolean res = false;

        //压缩图片
        if (!Util.compressPicture(photoFile, outFile, 80, kPhotoMaxSaveSideLen)) {
            Toast.makeText(this, "保存照片失败", Toast.LENGTH_SHORT).show();
        } else {
            res = true;
        }

        return res;
    }

    private void showAvatar() {

        //构造圆形头像bitmap
        Bitmap bitmap = Util.loadImage(outputFile.getPath(), kPhotoMaxSaveSideLen);
        // If the image can't be loaded the view is left as it was, yet the upload that follows in
        // onActivityResult still runs.
        if (null != bitmap) {
            bitmap = Util.toRoundBitmap(bitmap, true);
            ivAvatar.setImageBitmap(bitmap);
        }
    }

    private void trySubmitToServer() {

        // While the progress HUD shows, onBackPressed ignores the back key; onSetAvatarFinish
        // dismisses it.
        SDProgressHUD.showProgressHUB(this);
        AccountTask accountTask = AppInstances.getAccountTask();
        accountTask.setAvatar(outputFile.getPath(), this);
    }

    private void onTakePhotoSucced(Intent data) {

        // Compresses the photo in place, and cropping starts only if compression succeeded.
        if (compressPhoto(outputFile, outputFile)) {
            //开始截图
            startPhotoZoom(outputFile);
        }
    }

    /**
     * 截取照片
     */
    public void startPhotoZoom(File file) {

        // Keeps only one crop copy by deleting the previous one first.
        if (null != tempFile) {
            tempFile.delete();
        }
        // Appends the current time in milliseconds, so "x.jpg" becomes "x.jpg.<millis>". The file
        // is copied there so the crop reads tempFile and writes outputFile, and the input and
        // output never share a path.
        tempFile = new File(file.getPath() + "." + System.currentTimeMillis());

        LogEx.i("tempFile: " + tempFile.getPath());

        //将图片复制到临时文件
        FileEx.CopyFile(file, tempFile);

        Uri uri = Uri.fromFile(tempFile);
        // The crop activity is started by this action string; the extras below ask for a cropped
        // JPEG written to a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");//设置要裁剪的目标URI和MIME类型
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        // A 1:1 aspect gives a square crop, which showAvatar then turns into a round bitmap.
        intent.putExtra("aspectY", 1);

        intent.putExtra("scale", true);

        //将剪切的图片保存到目标Uri中
        Uri muri = Uri.fromFile(outputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, muri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        // With return-data false the result comes back only through outputFile, which is why the
        // crop branch of onActivityResult ignores data.
        intent.putExtra("return-data", false);

        startActivityForResult(intent, kStartPhotoZoom);
    }

    @Override
    public void onSetAvatarFinish(boolean res, String tips) {
        // The HUD is dismissed on both outcomes, which lets the back key work again.
        SDProgressHUD.dismiss(this);
        if (res) {
            ToastUtil.showLENGTH_SHORT("头像设置成功");
        } else {
            ToastUtil.showLENGTH_SHORT(tips);
        }
    }

}
