/*
 * Loads every image row from the external media store on a background thread and groups the rows
 * into buckets keyed by bucket ID. It then sorts pictures newest-first, moves the camera bucket to
 * the front, and hands both lists to the listener on the UI thread. doInBackground fills the two
 * list fields, and onPostExecute reads them. The listener is skipped when the task was cancelled.
 */
package cn.galbelor.wread.ui.select_pictures;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadPictureTask extends AsyncTask<Void, Void, Void> {
    public static interface LoadPictureListener {
        public void onLoadPictureFinish(ArrayList<Picture> pictures, ArrayList<Bucket> buckets);
    }

    public static class Picture {
        int mediaID;
        int bucketID;
        String path;
        long dateAdded;
    }

    public static class Bucket {
        int bucketID;
        int count;
        String displayName;
        int latestMediaID;
        String latestMediaPath;

        /**
         * All four conditions must hold. The null checks come first, so a bucket whose name or
         * last path is null is never taken for the camera folder.
         */
        boolean isCamera() {
            return displayName != null
                    && latestMediaPath != null
                    && displayName.equals("Camera")
                    && latestMediaPath.contains("/DCIM/Camera/");
        }
    }

    private ContentResolver _cr;

    /**
     * Filled on the worker thread in doInBackground and read only after it returns, when AsyncTask
     * delivers onPostExecute on the UI thread.
     */
    private final ArrayList<Picture> _pictures = new ArrayList<Picture>();
    private final ArrayList<Bucket> _buckets = new ArrayList<Bucket>();

    private LoadPictureListener _listener;

    public LoadPictureTask(ContentResolver cr, LoadPictureListener listener) {
        _cr = cr;
        _listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Gives each row a lookup of its bucket by ID, while _buckets keeps the buckets in the
        // order their IDs were first seen.
        SparseArray<Bucket> map = new SparseArray<Bucket>();

        String[] PROJECTION = new String[]{
                Media._ID,
                Media.DATA,
                Media.DATE_ADDED,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME
        };
        // No selection and no sort order are passed, so rows arrive in provider order and are
        // sorted afterwards.
        Cursor cur = _cr.query(Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);

        // On an empty result moveToFirst is false, so both lists stay empty and the listener
        // receives empty lists.
        if (cur != null && cur.moveToFirst()) {
            int idxId = cur.getColumnIndex(Media._ID);
            int idxData = cur.getColumnIndex(Media.DATA);
            int idxDateAdded = cur.getColumnIndex(Media.DATE_ADDED);
            int idxBucketId = cur.getColumnIndex(Media.BUCKET_ID);
            int idxBucketName = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);

            // isCancelled is checked after each row, so a cancel stops reading early and leaves
            // partial lists.
            do {
                int id = cur.getInt(idxBucketId);
                Bucket bucket = map.get(id);

                // A bucket is created the first time its ID appears, and its display name comes
                // only from that first row.
                if (bucket == null) {
                    bucket = new Bucket();
                    bucket.bucketID = id;
                    bucket.displayName = cur.getString(idxBucketName);

                    map.put(id, bucket);

                    _buckets.add(bucket);
                }

                Picture picture = new Picture();
                picture.mediaID = cur.getInt(idxId);
                picture.bucketID = id;
                picture.path = cur.getString(idxData);
                picture.dateAdded = cur.getLong(idxDateAdded);
                _pictures.add(picture);

                // These are overwritten for every row. For three rows in bucket 7, count ends at 3
                // and latestMedia* come from the third row the cursor yields.
                ++bucket.count;
                bucket.latestMediaID = picture.mediaID;
                bucket.latestMediaPath = picture.path;

            } while (!isCancelled() && cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        // Sorting is skipped once cancelled, because the listener is not called for a cancelled
        // task.
        if (!isCancelled())
            sort();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!isCancelled())
            _listener.onLoadPictureFinish(_pictures, _buckets);
    }

    private void sort() {
        Collections.sort(_pictures, new Comparator<Picture>() {

            @Override
            public int compare(Picture lhs, Picture rhs) {
                // Returns 1 when lhs is older, giving descending dateAdded: dates 100 and 200 sort
                // as 200, 100.
                return lhs.dateAdded == rhs.dateAdded ? 0 : (lhs.dateAdded < rhs.dateAdded ? 1 : -1);
            }
        });

        // Only the first camera bucket is renamed and moved to index 0. The break is required
        // because the list was modified inside the for-each, and continuing would throw
        // ConcurrentModificationException.
        for (Bucket bucket : _buckets) {
            if (bucket.isCamera()) {
                bucket.displayName = "相机";
                _buckets.remove(bucket);
                _buckets.add(0, bucket);
                break;
            }
        }
    }
}
