/*
 * Reads image rows from the external MediaStore on a background thread, turning each row into a
 * Picture and grouping rows into Bucket entries by bucket ID. doInBackground fills the task's two
 * lists, then sorts the pictures newest first and moves the camera bucket to the front.
 * onPostExecute hands those same lists to the listener on the UI thread.
 */
package cn.galbelor.wread.ui.utils.select_pictures;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadPictureTask extends AsyncTask<Void, Void, Void> {

    /**
     * One album as seen in the query results; count is the number of rows read for it, and the
     * latest fields hold the last row read, which follows cursor order since the query gives no
     * sort order.
     */
    public static class Bucket {
        String displayName;
        int latestMediaID;
        String latestMediaPath;
        int bucketID;
        int count;

        /**
         * True only when the name is exactly Camera and the last path read lies under
         * /DCIM/Camera/; a null name or path gives false rather than throwing.
         */
        boolean isCamera() {
            return displayName != null && latestMediaPath != null &&
                    displayName.equals("Camera")
                    && latestMediaPath.contains("/DCIM/Camera/");
        }
    }

    public static class Picture {
        int mediaID;
        int bucketID;
        String path;
        /**
         * Raw DATE_ADDED value from the row, used as the sort key.
         */
        long dateAdded;
    }

    private ContentResolver _cr;
    private final ArrayList<Picture> _pictures = new ArrayList<>();
    private final ArrayList<Bucket> _buckets = new ArrayList<>();
    private LoadPictureListener _listener;

    public interface LoadPictureListener {
        public void onLoadPictureFinish(ArrayList<Picture> pictures, ArrayList<Bucket> buckets);
    }

    public LoadPictureTask(ContentResolver cr, LoadPictureListener listener) {
        _cr = cr;
        _listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Finds buckets by ID, while _buckets keeps them in the order first seen; both hold the
        // same objects.
        final SparseArray<Bucket> buckets = new SparseArray<>();

        final String projection[] = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        Cursor cur;
        Bucket bucket;
        // No selection and no sort order, so all external images are read in the provider's own
        // order.
        cur = _cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // A null cursor or an empty result leaves both lists empty, and the listener still
        // receives them.
        if (cur != null && cur.moveToFirst()) {
            final int colID = cur.getColumnIndex(MediaStore.Images.Media._ID);
            final int colData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
            final int colDateAdded = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            final int colBucketID = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            final int colBucketDisplayName = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            // Cancellation is checked after each row, so a cancelled task stops with partial
            // lists.
            do {
                int bucketID = cur.getInt(colBucketID);

                bucket = buckets.get(bucketID);
                if (bucket == null) {
                    bucket = new Bucket();
                    bucket.bucketID = bucketID;
                    // The display name comes from the first row seen for each bucket only.
                    bucket.displayName = cur.getString(colBucketDisplayName);
                    buckets.put(bucketID, bucket);
                    _buckets.add(bucket);
                }

                Picture picture = new Picture();
                picture.mediaID = cur.getInt(colID);
                picture.bucketID = bucketID;
                picture.path = cur.getString(colData);
                picture.dateAdded = cur.getLong(colDateAdded);
                _pictures.add(picture);

                bucket.count++;
                // Each row overwrites these fields, so after the loop they describe the bucket's
                // last row in cursor order.
                bucket.latestMediaID = picture.mediaID;
                bucket.latestMediaPath = picture.path;

            } while (!isCancelled() && cur.moveToNext());
        }

        if (cur != null) {
            cur.close();
        }

        // Sorting is skipped once cancelled because the result is not delivered.
        if (!isCancelled()) {
            sort();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!isCancelled()) {
            _listener.onLoadPictureFinish(_pictures, _buckets);
        }
    }

    // 按 图片添加时间降序
    private void sort() {
        // Descending by dateAdded: for (100, 200) the comparator returns 1, so the picture added
        // at 200 comes first; equal times keep their relative order because Collections.sort is
        // stable.
        Collections.sort(_pictures, new Comparator<Picture>() {
            @Override
            public int compare(Picture lhs, Picture rhs) {
                return lhs.dateAdded == rhs.dateAdded ? 0
                        : lhs.dateAdded < rhs.dateAdded ? 1
                        : -1;
            }
        });

        // 调整 相机 分组的位置
        for (Bucket bucket : _buckets) {
            // Only the first camera bucket is renamed to the fixed label and moved to index 0; the
            // break ends the for-each right after the list changes, which would otherwise throw
            // ConcurrentModificationException on the next step.
            if (bucket.isCamera()) {
                bucket.displayName = "相机";
                _buckets.remove(bucket);
                _buckets.add(0, bucket);
                break;
            }
        }
    }
}
