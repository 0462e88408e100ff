/*
 * Registers a member through AccountJobsTest.registerMember and logs in with the phone number
 * through the account task. The first test checks that the phone, nickname and user id match the
 * server's member, and that both the token and the token after updateAccountData belong to that
 * member. The second test checks that a wrong password gives false, code -3 and the server's
 * message, and leaves the account without that phone.
 */
package cn.galbelor.wread.background.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.ui.my.account.AccountJobsTest;

/** The account through AppInstances.getAccount() (AccountImpl) and its tasks, against the stub server. */
public class AccountImplTest extends AppTest {

    @Test
    public void phoneLoginThenTokenRefresh() throws Exception {
        String phone = AccountJobsTest.registerMember("后台", "secret3");
        Account account = AppInstances.getAccount();
        AppInstances.getAccountTask().userLogin(phone, "secret3", (ok, code, msg) -> { });
        // The login answers on other threads, so the test runs the looper until the account shows
        // the phone number.
        waitUntil("logged in", () -> phone.equals(account.getPhoneNumber()));
        assertFalse(account.isGuest());
        assertEquals("后台", account.getNickName());
        long mid = server().memberByPhone(phone).getLong("id");
        assertEquals(mid, account.getUserId());
        String token = account.getToken();
        assertEquals(mid, server().memberByToken(token).getLong("id"));
        account.updateAccountData();
        // A refresh counts as done once the token differs from the old one. The new token must
        // still belong to the same member.
        waitUntil("token refreshed", () -> !token.equals(account.getToken()));
        assertEquals(mid, server().memberByToken(account.getToken()).getLong("id"));
        assertEquals(mid, account.getUserId());
        assertFalse(account.isGuest());
    }

    @Test
    public void wrongPasswordGivesTheServersError() throws Exception {
        String phone = AccountJobsTest.registerMember("错密码", "secret4");
        Object[] result = new Object[3];
        AppInstances.getAccountTask().userLogin(phone, "secret5", (ok, code, msg) -> {
            result[0] = ok;
            result[1] = code;
            result[2] = msg;
        });
        // result[0] stays null until the callback runs, because the callback stores a boxed
        // Boolean.
        waitUntil("answered", () -> result[0] != null);
        assertEquals(false, result[0]);
        assertEquals(-3, result[1]);
        assertEquals("手机号或密码错误", result[2]);
        // A failed login must not store the phone number that was tried.
        assertNotEquals(phone, AppInstances.getAccount().getPhoneNumber());
    }
}
