/*
 * Robolectric tests that drive the My tab's account flows from app start against the stub server:
 * guest start and token refresh, login, social login, registration, password reset, profile edits
 * and logout. The static helpers are shared with the tests. registerMember seeds members by
 * posting JSON straight to the server, and myTab starts the app, closes the guide and keeps the
 * main activity in main. started and next walk into each screen a tap launches, and back passes
 * each finished screen's result to its opener so a chain of screens unwinds in order. newProcess
 * nulls the AppInstances holders so the next startApp reads the stored account from preferences
 * again.
 */
package cn.galbelor.wread.ui.my.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.my.ActivityMy;

/** The My tab's account jobs, each from the app's start against the stub server. */
public class AccountJobsTest extends AppTest {
    /**
     * The counter is seeded from the clock, modulo 10^8, so that phone numbers rarely repeat
     * across runs; every call to newPhone advances it.
     */
    private static long sSeq = System.currentTimeMillis() % 100000000L;

    /** A phone number no member has. */
    public static String newPhone() {
        // The counter is incremented first and then cut to eight zero-padded digits. For example,
        // 12345677 becomes 12345678 and gives 13912345678, and 99999999 wraps to 0 and gives
        // 13900000000.
        return "139" + String.format("%08d", ++sSeq % 100000000L);
    }

    /** Registers a member with the stub server directly (not through the app); returns its phone. */
    public static String registerMember(String name, String pw) throws Exception {
        String phone = newPhone();
        // A register verify code is requested first, so that server().verifyCode(phone) has a code
        // to hand to the register call.
        post("/verifycode/register", new JSONObject().put("phone", phone));
        // The password goes through StringUtil.encodePassword, which is the form the tests later
        // compare against the server's stored pw.
        JSONObject r = post("/account/register", new JSONObject().put("phone", phone)
                .put("code", server().verifyCode(phone)).put("name", name).put("pw", StringUtil.encodePassword(pw)));
        // ret 0 is success; on failure the whole response becomes the assertion message.
        assertEquals(r.toString(), 0, r.getInt("ret"));
        return phone;
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.app.example" + path).openConnection();
        // Enabling output makes HttpURLConnection send the JSON as a POST body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8 and parsed, so a reply that is not JSON fails the
        // helper with an exception.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Set by myTab, so that screenshots of the whole main window can be taken after the tab has
     * changed.
     */
    static ActivityMain main;

    /** The app started and the guide closed: the My tab. */
    static ActivityMy myTab() {
        main = startApp();
        // The first launch opens the guide over the main screen, and it is closed here.
        next(main).finish();
        // Tab index 2 is the My tab, which is what the cast on the return line relies on.
        main.getTabHost().setCurrentTab(2);
        // The guest is registered asynchronously; waiting for its token keeps the tests from
        // tapping the tab before an account exists.
        waitUntil("guest account", () -> AppInstances.getAccount().getToken() != null);
        return (ActivityMy) main.getCurrentActivity();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The host resuming a screen after the one above it closed. */
    static void resume(Activity a) {
        // Calling onResume directly stands in for returning to the screen, so that it re-reads the
        // account and refreshes its name.
        new Instrumentation().callActivityOnResume(a);
    }

    /** Waits for the activity the given one starts, and starts it. */
    static Activity started(Activity from) {
        // Polls because the next screen may be started only after an asynchronous server reply,
        // unlike next, which expects it at once.
        waitUntil("started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void back(Activity from, Activity to) {
        // A result is only delivered for a screen that has finished.
        assertTrue(from.isFinishing());
        // The finished screen's own intent serves as the request, together with its result code
        // and data, which is what the opener's onActivityResult sees.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A new process: the holders of AppInstances empty, as TestAppController leaves them. */
    static void newProcess() throws Exception {
        // Only static, non-final fields are cleared, which leaves constants intact while dropping
        // every cached instance.
        for (Field f : AppInstances.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    @Test
    public void guestAtFirstStartTokenRefreshAtEachStartAuthFailureLogsOut() throws Exception {
        startApp();
        // At first start there is no stored account, so a guest is registered.
        waitUntil("guest registered", () -> AppInstances.getAccount().getToken() != null);
        long guest = AppInstances.getAccount().getUserId();
        String token = AppInstances.getAccount().getToken();
        assertTrue(AppInstances.getAccount().isGuest());
        // The server maps the new token back to the same member id.
        assertEquals(guest, server().memberByToken(token).getLong("id"));
        // next start: the same member from the stored account, a new token through nonce/auth
        newProcess();
        startApp();
        Account account = AppInstances.getAccount();
        // Only a token different from the old one shows that the restart went through nonce/auth
        // again.
        waitUntil("token refreshed", () -> !token.equals(account.getToken()));
        // The member id stays the same because the account was read from preferences.
        assertEquals(guest, account.getUserId());
        assertEquals(guest, server().memberByToken(account.getToken()).getLong("id"));
        // a stored password the server no longer takes: logged out, a new guest
        AppInstances.getAccountImpl().setPassword("stale");
        // The change is saved to preferences so that the next process loads the stale password.
        AppInstances.getAccountImpl().saveToPreference();
        newProcess();
        startApp();
        Account again = AppInstances.getAccount();
        // A different id with a token means the old login failed, the app logged out, and a fresh
        // guest was created.
        waitUntil("new guest", () -> again.getUserId() != guest && again.getToken() != null);
        assertTrue(again.isGuest());
        assertTrue(server().memberByToken(again.getToken()).getBoolean("guest"));
    }

    @Test
    public void loginWithPhoneAndPassword() throws Exception {
        // The member is created directly, so only the login screen itself runs through the app.
        String phone = registerMember("登录者", "secret1");
        ActivityMy my = myTab();
        // For a guest, tapping the avatar and name row opens the login screen.
        click(my, R.id.linearAvatarAndNickName);
        Activity login = next(my);
        type(login, R.id.textUsername, phone);
        type(login, R.id.textPassword, "wrong12");
        click(login, R.id.bnLogin);
        // The toast text comes from the server's reply; the failed login leaves the guest account
        // in place.
        waitUntil("server message", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppInstances.getAccount().isGuest());
        type(login, R.id.textPassword, "secret1");
        click(login, R.id.bnLogin);
        // A successful login finishes the login screen.
        waitUntil("logged in", login::isFinishing);
        assertEquals(phone, AppInstances.getAccount().getPhoneNumber());
        // The My tab shows the member's name only after it is resumed.
        resume(my);
        assertEquals("登录者", ((TextView) my.findViewById(R.id.tvBaseName)).getText().toString());
        screen(main, "account_my_logged_in");
    }

    @Test
    public void socialLoginButtons() throws Exception {
        ActivityMy my = myTab();
        click(my, R.id.linearAvatarAndNickName);
        Activity login = next(my);
        Account account = AppInstances.getAccount();
        java.util.Set<Long> members = new java.util.HashSet<>();
        // Each platform button logs in again, starting from whichever member the previous button
        // left.
        for (int button : new int[]{R.id.viewWXLogin, R.id.viewQQLogin, R.id.viewSinaLogin}) {
            long before = account.getUserId();
            click(login, button);
            // The wait ends only once the id has changed away from the previous member and the
            // account is not a guest.
            waitUntil("open login", () -> account.getUserId() != before && !account.isGuest());
            JSONObject m = server().memberByToken(account.getToken());
            assertEquals(account.getUserId(), m.getLong("id"));
            assertFalse(m.getBoolean("guest"));
            members.add(account.getUserId());
        }
        // Three distinct ids show that each platform got its own member.
        assertEquals("one member per platform", 3, members.size());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithVerifyCode() throws Exception {
        String bound = registerMember("已注册", "secret1");
        ActivityMy my = myTab();
        click(my, R.id.linearAvatarAndNickName);
        Activity login = next(my);
        click(login, R.id.tvRegister);
        Activity inputPhone = next(login);
        // A phone that is already registered should be refused by the server.
        type(inputPhone, R.id.etPhoneNumber, bound);
        click(inputPhone, R.id.bnNext);
        waitUntil("-4 refused", () -> "该手机号已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal no verify-code screen is started.
        assertEquals(null, shadowOf(inputPhone).peekNextStartedActivity());
        String phone = newPhone();
        type(inputPhone, R.id.etPhoneNumber, phone);
        click(inputPhone, R.id.bnNext);
        Activity code = started(inputPhone);
        // The first code is kept so that the resent one can be told apart from it.
        String first = server().verifyCode(phone);
        click(code, R.id.bnResend);
        // Waiting for requestsAnswered as well makes sure the resend reply has reached the app
        // before the old code is tried.
        waitUntil("code resent", () -> !first.equals(server().verifyCode(phone)) && requestsAnswered());
        type(code, R.id.etVerificationCode, first);
        click(code, R.id.bnNext);
        // The old code is rejected without a wait, so the check runs before any request completes.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        type(code, R.id.etVerificationCode, server().verifyCode(phone));
        click(code, R.id.bnNext);
        Activity last = next(code);
        type(last, R.id.etNickName, "新注册");
        type(last, R.id.etPassword, "secret2");
        click(last, R.id.bnNext);
        // Registration ends by finishing the nickname and password screen.
        waitUntil("registered", last::isFinishing);
        // The results are passed down the chain, and each screen finishes in turn, ending with the
        // login screen.
        back(last, code);
        back(code, inputPhone);
        back(inputPhone, login);
        assertTrue(login.isFinishing());
        Account account = AppInstances.getAccount();
        assertFalse(account.isGuest());
        JSONObject m = server().memberByToken(account.getToken());
        assertEquals(phone, m.getString("phone"));
        assertEquals("新注册", m.getString("name"));
    }

    @Test
    public void findPasswordThenLoginWithTheNewOne() throws Exception {
        String phone = registerMember("忘密码", "oldpass1");
        ActivityMy my = myTab();
        click(my, R.id.linearAvatarAndNickName);
        Activity login = next(my);
        click(login, R.id.tvForgetPassword);
        Activity inputPhone = next(login);
        type(inputPhone, R.id.etPhoneNumber, phone);
        click(inputPhone, R.id.bnNext);
        // The same phone screen serves the reset flow and is followed by the verify-code screen.
        Activity code = started(inputPhone);
        click(code, R.id.vgNavbarLeft); // backed out: the phone screen stays
        // The backed-out code screen is finished, and its result is delivered to the phone screen.
        back(code, inputPhone);
        assertFalse(inputPhone.isFinishing());
        // Tapping next again starts a fresh code screen, which replaces the one that was backed
        // out.
        click(inputPhone, R.id.bnNext);
        code = started(inputPhone);
        type(code, R.id.etVerificationCode, server().verifyCode(phone));
        click(code, R.id.bnNext);
        Activity setPassword = next(code);
        type(setPassword, R.id.etInput, "newpass2");
        click(setPassword, R.id.bnNext);
        // Setting the new password also logs the member in.
        waitUntil("reset and logged in", setPassword::isFinishing);
        back(setPassword, code);
        back(code, inputPhone);
        back(inputPhone, login);
        assertTrue(login.isFinishing());
        Account account = AppInstances.getAccount();
        assertFalse(account.isGuest());
        assertEquals(phone, server().memberByToken(account.getToken()).getString("phone"));
        // The server now stores the encoded new password.
        assertEquals(StringUtil.encodePassword("newpass2"), server().memberByPhone(phone).getString("pw"));
    }

    @Test
    public void accountInfoAvatarNicknamePasswordPhoneThenLogout() throws Exception {
        String phone = registerMember("改资料", "secret1");
        ActivityMy my = myTab();
        Account account = AppInstances.getAccount();
        // Logs in through the account task rather than the screens, so the test focuses on the
        // info screen; the callback is ignored and the account's state is waited on instead.
        AppInstances.getAccountTask().userLogin(phone, "secret1", (ok, code, msg) -> { });
        waitUntil("logged in", () -> !account.isGuest());
        // Resuming makes the My tab show the logged-in member, so that the row opens the info
        // screen rather than login.
        resume(my);
        click(my, R.id.linearAvatarAndNickName);
        Activity info = next(my);
        // avatar: the gallery's picture, the crop, the upload
        click(info, R.id.relaAvatar);
        info.getWindow().getDecorView().findViewWithTag(0x2b).performClick();
        // Choosing the gallery option starts an ACTION_PICK intent, which the test answers itself.
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 60×40 blue PNG in the cache directory plays the gallery's picture.
        File png = new File(info.getCacheDir(), "gallery.png");
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick returns the file URI, which leads the screen on to the crop request.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is answered with RESULT_OK and no data, and the upload still follows.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        waitUntil("avatar uploaded", () -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server records a positive avatar id for the member, and the local account takes the
        // same id.
        long avatar = server().member(account.getUserId()).getLong("avatar");
        assertTrue(avatar > 0);
        assertEquals(avatar, account.getAvatarId());
        // The bytes left at the avatar temp path must equal what the file server returns for that
        // avatar id, which proves that the uploaded file is the one that was sent.
        byte[] sent = Files.readAllBytes(new File(AppInstances.getPathManager().avatarTempPath()).toPath());
        HttpURLConnection c = (HttpURLConnection) new URL("http://file.app.example/account/avatar/id/" + avatar).openConnection();
        assertArrayEquals(sent, c.getInputStream().readAllBytes());
        // nickname
        click(info, R.id.relaNickName);
        Activity nick = next(info);
        type(nick, R.id.etInput, "新昵称");
        click(nick, R.id.bnNext);
        waitUntil("nickname set", nick::isFinishing);
        // Returning the nickname result makes the info screen show the new name.
        back(nick, info);
        assertEquals("新昵称", ((TextView) info.findViewById(R.id.tvNickName)).getText().toString());
        // password
        click(info, R.id.tvModifyPassword);
        Activity password = next(info);
        type(password, R.id.etInput, "secret9");
        click(password, R.id.bnNext);
        waitUntil("password set", password::isFinishing);
        // Changing the password sends the encoded form, as registration does.
        assertEquals(StringUtil.encodePassword("secret9"), server().memberByPhone(phone).getString("pw"));
        // phone, with its verify code
        String newPhone = newPhone();
        click(info, R.id.relaPhoneNumber);
        Activity modifyPhone = next(info);
        type(modifyPhone, R.id.etInput, "1234567");
        click(modifyPhone, R.id.bnNext);
        // A seven-digit number is refused at once with a format toast, before any request is made.
        assertEquals("手机格式错误", ShadowToast.getTextOfLatestToast());
        type(modifyPhone, R.id.etInput, newPhone);
        click(modifyPhone, R.id.bnNext);
        // A valid new number leads to a verify-code screen for that number.
        Activity code = started(modifyPhone);
        type(code, R.id.etVerificationCode, server().verifyCode(newPhone));
        click(code, R.id.bnNext);
        // The phone change completes when the code screen finishes.
        waitUntil("phone changed", code::isFinishing);
        back(code, modifyPhone);
        back(modifyPhone, info);
        assertEquals(newPhone, ((TextView) info.findViewById(R.id.tvPhoneNumber)).getText().toString());
        JSONObject m = server().memberByToken(account.getToken());
        assertEquals(newPhone, m.getString("phone"));
        assertEquals("新昵称", m.getString("name"));
        // Closing the info screen and resuming the My tab refreshes the name shown there.
        info.finish();
        resume(my);
        assertEquals("新昵称", ((TextView) my.findViewById(R.id.tvBaseName)).getText().toString());
        screen(main, "account_my_changed");
        // logout from the settings: a guest again
        long member = account.getUserId();
        // The navbar's right button opens the settings.
        click(my, R.id.vgNavbarRight);
        Activity setting = next(my);
        click(setting, R.id.bnLogout);
        // Logging out asks for confirmation, and the settings screen finishes on confirm.
        click(setting, cn.cydevex.common_lib.R.id.bnConfirm);
        assertTrue(setting.isFinishing());
        // After logout a new guest is registered, so the test waits for a different id that has a
        // token.
        waitUntil("guest again", () -> account.getUserId() != member && account.getToken() != null);
        assertTrue(account.isGuest());
        // The logged-out account keeps neither the phone number nor the nickname.
        assertTrue(account.getPhoneNumber() == null && account.getNickName() == null);
        assertTrue(server().memberByToken(account.getToken()).getBoolean("guest"));
        resume(my);
        // The guest My tab shows its sign-in hint in place of a name.
        assertEquals("登录后可同步您的订阅", ((TextView) my.findViewById(R.id.tvBaseName)).getText().toString());
    }
}
