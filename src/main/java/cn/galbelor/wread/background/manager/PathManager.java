/*
 * Works out and caches app directory paths, creating each directory on first request. Most live in
 * an app-named folder on external storage that checkStorageDir sets up lazily. When external
 * storage cannot be used, a toast is shown, the getter returns null and the next call tries again.
 * dataDir instead uses the app's internal files directory, and getSavePicUrl uses a separate
 * folder at the root of external storage.
 */
package cn.galbelor.wread.background.manager;

import android.os.Environment;
import android.widget.Toast;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppController;

import java.io.File;

/**
 * Manage data paths of this app
 */
public class PathManager {

    private String _storageDir;
    private String _pictureDir;
    private String _dataDir;
    private String _appDir;
    private String _cacheArticlePicDir;
    private String _downloadPicDir;

    private boolean initStorageDir() {
        File rootDataDir = Environment.getExternalStorageDirectory();

        if(rootDataDir != null) {
            _storageDir = rootDataDir.getPath();
            // Guarantees a single slash before the package name, e.g. "/sdcard" becomes
            // "/sdcard/<package>/".
            if(!_storageDir.endsWith("/")) {
                _storageDir += "/";
            }
            _storageDir += AppController.instance().getPackageName() + "/";
            File dir = new File(_storageDir);
            // The path is kept if the directory exists or can be created now; otherwise it is
            // cleared.
            if(!dir.exists() && !dir.mkdirs()) {
                _storageDir = null;
            }
        } else {
            _storageDir = null;
        }

        if(_storageDir == null) {
            AppController.instance().showToast("SD卡不可用，请检查！", Toast.LENGTH_LONG);
        }

        return (_storageDir != null);
    }

    private boolean checkStorageDir() {
        if(_storageDir != null) {
            return true;
        }
        // While the directory is unavailable, every call retries initialization, and each failed
        // retry shows the toast again.
        return initStorageDir();
    }

    public String pictureDir() {
        if(_pictureDir == null) {
            if(checkStorageDir()) {
                _pictureDir = _storageDir + "pic/";
                // The mkdirs result is not checked; the path is cached either way.
                new File(_pictureDir).mkdirs();
            }
        }

        return _pictureDir;
    }

    public String avatarTempPath() {
        return pictureDir() + "avatar_temp";
    }

    public String appDir() {
        if(_appDir == null) {
            if(checkStorageDir()) {
                _appDir = _storageDir + "app/";
                new File(_appDir).mkdirs();
            }
        }

        return _appDir;
    }

    public String dataDir() {
        if(_dataDir == null) {
            File dataDir = AppController.instance().getFilesDir();
            LogEx.e("getFilesDir:" + dataDir);
            if(dataDir != null) {
                // Internal storage, so this does not depend on checkStorageDir or on external
                // storage.
                _dataDir = dataDir.getPath() + "/data/";
                new File(_dataDir).mkdirs();
            }
        }

        return _dataDir;
    }

    public String getSavePicUrl() {
        // Requires the app storage folder to be usable first, even though the result is a
        // different folder.
        if(_downloadPicDir == null && checkStorageDir()) {
            File rootDataDir = Environment.getExternalStorageDirectory();

            if(rootDataDir != null) {
                _downloadPicDir = rootDataDir.getPath();
                if(!_downloadPicDir.endsWith("/")) {
                    _downloadPicDir += "/";
                }

                _downloadPicDir += "wread/";
                File dir = new File(_downloadPicDir);
                if(!dir.exists() && !dir.mkdirs()) {
                    // Reset to null so a later call tries again.
                    _downloadPicDir = null;
                    return null;
                }
            }
        }

        return _downloadPicDir;
    }
}
