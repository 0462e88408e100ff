/*
 * Tests importing public accounts from screenshots. A fake media store provider, MediaRows, is
 * filled with one camera photo and one PNG per screenshot with account names drawn on it. The
 * tests then go through the introduction, the picture grid with its catalogs, the result list and
 * subscribing to each account. openSelectPictures reaches the picture grid either through the
 * first-start import dialog or through the My tab's import row. The test expects the names drawn
 * on the screenshots to come back as the imported accounts.
 */
package cn.galbelor.wread.ui.my.pubaccountimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.utils.select_pictures.ActivitySelectPictures;

/** Importing accounts from screenshots: the introduction, the picture selection, the upload and the recognised accounts. */
public class ImportPubAccountTest extends AppTest {

    /** The host's media store as the code queries it: image rows inserted through the ContentResolver. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's _ID is its position plus one.
         */
        private final List<ContentValues> mRows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the requested columns; selection, arguments and sort order are
            // ignored, so every query returns all rows in insertion order.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : mRows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // A requested column that a row lacks becomes null.
                    row[i] = v.get(projection[i]);
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1: the first insert gets _ID 1 and a URI ending in /1.
            values.put(MediaStore.Images.Media._ID, mRows.size() + 1);
            mRows.add(values);
            return ContentUris.withAppendedId(uri, mRows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as a PNG.
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never deleted or updated.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A camera photo, then one image row per screenshot (bucket "Screenshots") showing its account names, a line each. */
    private static void mediaStore(String[]... screenshots) throws Exception {
        // Registering under MediaStore.AUTHORITY makes the app's queries for external images reach
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // The camera photo is added at time 50 in bucket 7, apart from the screenshots.
        insert(new File(dir, "DCIM/Camera/photo.png"), 50, 7, "Camera");
        for (int i = 0; i < screenshots.length; i++) {
            // Screenshot i is added at time 100 + i, and all screenshots share bucket 9, so
            // together they form one catalog.
            insert(new File(dir, "Screenshot_" + i + ".png"), 100 + i, 9, "Screenshots", screenshots[i]);
        }
    }

    private static void insert(File f, int added, int bucket, String bucketName, String... names) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, png(f, names));
        v.put(MediaStore.Images.Media.DATE_ADDED, added);
        v.put(MediaStore.Images.Media.BUCKET_ID, bucket);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** A real PNG: a plain photo, or the names drawn large, dark on light. */
    private static String png(File f, String... names) throws Exception {
        f.getParentFile().mkdirs();
        // A photo is 40×60; a screenshot is 720 wide and 120 pixels tall per name plus 80, so two
        // names give 720×320.
        Bitmap b = Bitmap.createBitmap(names.length == 0 ? 40 : 720, names.length == 0 ? 60 : 120 * names.length + 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(names.length == 0 ? Color.rgb(30, 140, 200) : Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(64);
        for (int i = 0; i < names.length; i++) {
            // The baselines fall 120 apart starting at 110, so with two names they are at 110 and
            // 230, inside the 320-pixel height.
            new Canvas(b).drawText(names[i], 60, 110 + 120 * i, text);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** From the start: the one-time import dialog or the My tab's row, the introduction, its button; returns it and the picture screen, loaded. */
    private static Activity[] openSelectPictures(boolean fromMyTab) {
        ActivityMain main = startApp();
        // The first launch's guide has to close before the main screen can be used.
        next(main).finish(); // the guide of the first launch
        if (fromMyTab) {
            main.getTabHost().setCurrentTab(2);
            main.getCurrentActivity().findViewById(R.id.tvImportOfficialAccount).performClick();
        } else {
            // This button confirms the one-time import dialog shown at first start.
            main.findViewById(cn.cydevex.common_lib.R.id.bnConfirm).performClick(); // "立即导入"
        }
        Activity intro = next(main);
        assertTrue(intro instanceof ActivityImportPubAccountIntroduce);
        intro.findViewById(R.id.bnImportScreenShot).performClick();
        final Activity select = next(intro);
        assertTrue(select instanceof ActivitySelectPictures);
        final GridView grid = (GridView) select.findViewById(R.id.viewPictures);
        // The grid loads from the media store asynchronously, so the test waits for at least one
        // picture.
        waitUntil("pictures", () -> grid.getAdapter().getCount() > 0);
        return new Activity[]{intro, select};
    }

    /** Lays the screen out (a PNG of it) and returns the grid's cell at i. */
    private static View cell(Activity select, int i) {
        // Grid children exist only once the screen has been laid out, which the screenshot does,
        // so cell always takes one before reading a child.
        screen(select, "select_pictures");
        return ((GridView) select.findViewById(R.id.viewPictures)).getChildAt(i);
    }

    @Test
    public void importsAccountsFromScreenshots() throws Exception {
        server();
        // one name the server holds, two it doesn't (found by the search and imported); a name alone on a picture
        mediaStore(new String[]{"科技早知道", "山间来信"}, new String[]{"云边小站"});
        Activity[] a = openSelectPictures(false);
        Activity intro = a[0], select = a[1];
        final GridView grid = (GridView) select.findViewById(R.id.viewPictures);
        // The grid starts with every picture: the photo and both screenshots.
        assertEquals(3, grid.getAdapter().getCount());
        // the catalogs: all, camera first, then the screenshots
        select.findViewById(R.id.viewSelectCatalog).performClick();
        ListView catalogs = (ListView) select.findViewById(R.id.listCatalog);
        // There are three catalogs: all pictures, camera and screenshots; position 2 is the
        // screenshots.
        assertEquals(3, catalogs.getAdapter().getCount());
        catalogs.performItemClick(null, 2, 0);
        assertEquals("Screenshots", ((TextView) select.findViewById(R.id.viewSelectCatalog)).getText().toString());
        // Only the two screenshots remain in that catalog.
        assertEquals(2, grid.getAdapter().getCount());
        cell(select, 0).performClick();
        cell(select, 1).performClick();
        // Thumbnails load asynchronously, so the test polls, re-laying out the grid each time.
        waitUntil("thumbnail", () -> ((ImageView) ((ViewGroup) cell(select, 0)).getChildAt(0)).getDrawable() != null);
        // The confirm button counts the selected pictures.
        assertEquals("确定(2)", ((TextView) select.findViewById(R.id.textConform)).getText().toString());
        select.findViewById(R.id.textConform).performClick();
        assertTrue(select.isFinishing());
        // The selection is handed back to the introduction, which then starts the import screen.
        shadowOf(intro).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());

        final Activity imp = next(intro);
        assertTrue(imp instanceof ActivityImportPubAccount);
        final ListView result = (ListView) imp.findViewById(R.id.lvResult);
        // The result block shows only after the upload and recognition replies have arrived.
        waitUntil("imported accounts", () -> imp.findViewById(R.id.llResult).getVisibility() == View.VISIBLE);
        screen(imp, "import_result");
        assertEquals("成功导入3个公众号", ((TextView) imp.findViewById(R.id.tvListTip)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < result.getChildCount(); i++) {
            names.add(((PubAccountBaseInfo) result.getChildAt(i).getTag())._name);
        }
        // Compared as sets because the order of the recognised accounts is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("科技早知道", "山间来信", "云边小站")), new HashSet<>(names));
        // subscribe to each one listed
        final long mid = AppInstances.getAccountImpl().getUserId();
        for (int i = 0; i < 3; i++) {
            final int at = i;
            final long pid = ((PubAccountBaseInfo) result.getChildAt(at).getTag())._id;
            result.getChildAt(at).findViewById(R.id.ivSubscribeState).performClick();
            // The server must list the member as a subscriber before the row is checked.
            waitUntil("subscribed", () -> server().subscribers(pid).contains(mid) && requestsAnswered());
            // Each check lays the screen out again so that the row's subscribe state is redrawn.
            waitUntil("row shows it", () -> {
                screen(imp, "import_subscribed");
                return result.getChildAt(at).findViewById(R.id.ivSubscribeState).isSelected();
            });
        }
    }

    @Test
    public void confirmingWithNoPictureIsRefused() throws Exception {
        server();
        mediaStore(new String[]{"代码之外"});
        // Enters from the My tab's import row this time.
        Activity select = openSelectPictures(true)[1];
        // a picture selected and unselected again leaves none
        cell(select, 0).performClick();
        cell(select, 0).performClick();
        select.findViewById(R.id.textConform).performClick();
        // With nothing selected, confirming keeps the screen open and shows a toast instead.
        assertFalse(select.isFinishing());
        assertEquals("你还没有选择照片哦", ShadowToast.getTextOfLatestToast());
    }
}
