/*
 * Server endpoints for routing and install-ID lookup, the message-ID directory name, and
 * external-storage paths for the install-ID and log files, all resolved when the interface is
 * first loaded.
 */
package cn.zenrario.push.service;

import android.os.Environment;

interface Const {

    String HOST_URL = "http://push-host.example";
    String ROUTE_URL = HOST_URL + "/s/route/route";
    String INSTALL_ID_URL = HOST_URL + "/s/route/installid";
    String MSG_ID_DIR = "msg_id";

    String BASE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.xiaochuan";
    String INSTALL_ID_FILE = BASE_FOLDER + "/install_id";
    String LOG_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenrario_push_log.txt";

}
