package cn.cydevex.util.file;

import java.io.File;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.SimpleAsyncTask;

/**
 * Deletes, in the background, the files under a directory not modified for maxAgeMillis (0: all
 * files). The finish listener runs on the UI thread.
 */
public class ClearFileTask extends SimpleAsyncTask {

    public interface OnClearFinishListener {
        void onClearFinish();
    }

    private final String mDirPath;
    private final long mMaxAgeMillis;
    private OnClearFinishListener mListener;

    public ClearFileTask(String dirPath, long maxAgeMillis) {
        mDirPath = dirPath;
        mMaxAgeMillis = maxAgeMillis;
    }

    public void registerOnClearFinishListener(OnClearFinishListener l) {
        mListener = l;
    }

    public void unregisterOnClearFinishListener() {
        mListener = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int n = clear(new File(mDirPath), System.currentTimeMillis() - mMaxAgeMillis);
        LogEx.i("ClearFileTask: " + n + " files deleted in " + mDirPath);
        return null;
    }

    private static int clear(File dir, long before) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    n += clear(f, before);
                } else if (f.lastModified() <= before && f.delete()) {
                    ++n;
                }
            }
        }
        return n;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onClearFinish();
        }
    }
}
