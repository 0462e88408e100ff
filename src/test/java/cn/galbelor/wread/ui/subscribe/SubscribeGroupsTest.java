/*
 * Runs the full life of a subscription group through the UI and checks each step against the
 * member JSON returned by me(). Two accounts are subscribed first. A group is created from the
 * manage screen, and one account is added to it so that the other stays in no group. The test
 * renames the group, checks the no-group list and the group sheet, and deletes the group. The
 * steps depend on one another and must keep this order: each one reads the group created earlier
 * through group().
 */
package cn.galbelor.wread.ui.subscribe;

import static cn.galbelor.wread.ui.subscribe.SubscribeTabTest.me;
import static cn.galbelor.wread.ui.subscribe.SubscribeTabTest.rows;
import static cn.galbelor.wread.ui.subscribe.SubscribeTabTest.startAndSubscribe;
import static cn.galbelor.wread.ui.subscribe.SubscribeTabTest.subscribeTab;
import static cn.galbelor.wread.ui.subscribe.SubscribeTabTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.subscribe.group.GroupAddPubAccountActivity;
import cn.galbelor.wread.ui.subscribe.group.GroupDetailActivity;
import cn.galbelor.wread.ui.subscribe.group.GroupItemView;
import cn.galbelor.wread.ui.subscribe.group.GroupManageActivity;
import cn.galbelor.wread.ui.subscribe.group.GroupModifyNameActivity;
import cn.galbelor.wread.ui.subscribe.group.NoGroupPubAccountActivity;
import cn.galbelor.wread.ui.subscribe.group.PubAccountSelectItem;

/** Groups: managed from the group sheet, created, filled, renamed and deleted, as the stub server then holds them. */
public class SubscribeGroupsTest extends AppTest {

    /**
     * Returns the first group in the member's groups array, or null while that array is empty,
     * since optJSONObject returns null for a missing index.
     */
    static JSONObject group() {
        return me().optJSONArray("groups").optJSONObject(0);
    }

    @Test
    public void groupsCreateFillRenameAndDelete() throws Exception {
        // Subscribes the accounts in guide rows 0 and 1, so two accounts exist to split between a
        // group and no group.
        ActivityMain main = startAndSubscribe(0, 1);
        ActivitySubscribe tab = subscribeTab(main);
        tab.findViewById(R.id.vgSelectGroup).performClick();
        main.findViewById(R.id.tvManageGroup).performClick(); // the sheet attaches to the tab's parent
        Activity manage = next(tab);
        assertTrue(manage instanceof GroupManageActivity);
        // create
        manage.findViewById(R.id.vgNavbarRight).performClick();
        ((EditText) manage.findViewById(R.id.etInput)).setText("工作");
        manage.findViewById(R.id.bnConfirm).performClick();
        // The group is read from the server side, so the check waits for the create request to
        // land.
        waitUntil("created", () -> group() != null && "工作".equals(group().optString("name")));
        ListView groups = (ListView) manage.findViewById(R.id.lvGroups);
        // The new group is the only one, so it is the first row of the group item class.
        View row = rows(manage, groups, GroupItemView.class).get(0);
        screen(manage, "group_manage");
        groups.performItemClick(row, 0, 0);
        Activity detail = next(manage);
        assertTrue(detail instanceof GroupDetailActivity);
        // add the first subscribed account
        detail.findViewById(R.id.flAddPubAccount).performClick();
        Activity add = next(detail);
        assertTrue(add instanceof GroupAddPubAccountActivity);
        ListView accounts = (ListView) add.findViewById(R.id.lvPubAccount);
        View first = rows(add, accounts, PubAccountSelectItem.class).get(0);
        // The row's tag carries its account, and the test keeps that id to check the server and
        // the no-group list.
        long pid = ((PubAccountBaseInfo) first.getTag())._id;
        accounts.performItemClick(first, 0, 0);
        add.findViewById(R.id.vgNavbarRight).performClick();
        // The add screen closes once the add request succeeds, and the server must then hold
        // exactly one pid in the group.
        waitUntil("added", () -> add.isFinishing() && group().optJSONArray("pids").length() == 1);
        assertEquals(pid, group().getJSONArray("pids").getLong(0));
        // The detail page shows the group's name followed by its member count in parentheses.
        assertNotNull(withText(detail.getWindow().getDecorView(), "工作(1)"));
        screen(detail, "group_detail");
        // rename: an empty name is refused, then a new one taken
        detail.findViewById(R.id.rlRenameGroup).performClick();
        Activity rename = next(detail);
        assertTrue(rename instanceof GroupModifyNameActivity);
        EditText name = (EditText) rename.findViewById(R.id.etInput);
        // A name of only spaces counts as empty, so the screen refuses it with a toast and stays
        // open.
        name.setText("  ");
        rename.findViewById(R.id.bnNext).performClick();
        assertEquals("分组名称不能为空哦", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        name.setText("阅读");
        rename.findViewById(R.id.bnNext).performClick();
        // A valid name closes the screen once the server holds the new name.
        waitUntil("renamed", () -> rename.isFinishing() && "阅读".equals(group().optString("name")));
        detail.finish();
        // the account left out is the one in no group
        groups.performItemClick(rows(manage, groups, GroupItemView.class).get(1), 1, 0);
        Activity none = next(manage);
        assertTrue(none instanceof NoGroupPubAccountActivity);
        ListView noGroup = (ListView) none.findViewById(R.id.lvPubAccount);
        // Two accounts are subscribed and one was put in the group, so exactly one account is left
        // here.
        assertEquals(1, noGroup.getAdapter().getCount());
        // The one left out must be the other account, not the one added to the group.
        assertTrue(((PubAccountBaseInfo) noGroup.getAdapter().getView(0, null, noGroup).getTag())._id != pid);
        none.finish();
        // the sheet shows the renamed group
        tab.findViewById(R.id.vgSelectGroup).performClick();
        // The sheet reads group names again, so the renamed group shows up there.
        assertNotNull(withText(main.getWindow().getDecorView(), "阅读"));
        SubscribeGroupSheet.onBackPressed();
        // delete by long press
        groups.getOnItemLongClickListener().onItemLongClick(groups, rows(manage, groups, GroupItemView.class).get(0), 0, 0);
        withText(manage.getWindow().getDecorView(), "删除该分组").performClick();
        // Waits until the server holds no groups for this member.
        waitUntil("deleted", () -> me().optJSONArray("groups").length() == 0);
    }
}
