/*
 * Hot ranking of public accounts, built as a RankPubAccountList of type "hot", with the raw server
 * result cached on disk and loaded at construction.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.discovery.rank.RankPubAccountList;

import java.io.File;

import org.json.JSONObject;

public class HotPubAccountList extends RankPubAccountList {
    private static final String kCacheFileName = "HotPubAccountList.dat";

    public HotPubAccountList() {
        super("hot");

        loadCache();
    }

    /**
     * The file holds the raw result with no timestamp wrapper. It goes to the base handler, so
     * loading does not save it again.
     */
    private void loadCache() {
        String filPath = getCachePath();
        JSONObject dataObj = FileEx
                .loadFromFile(new File(filPath), "GBK");
        if (dataObj != null) {
            super.handleQuerySuccResult(dataObj);
        }
    }
    private void saveCache(JSONObject data) {
        FileEx.saveToFile(data, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject result) {
        super.handleQuerySuccResult(result);

        if( !isQueryMore()) {
            saveCache(result);
        }
    }

}
