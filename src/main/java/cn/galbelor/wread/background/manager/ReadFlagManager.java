/*
 * Remembers a saved position for each article id. A map serves lookups, and a JSON array of {id,
 * position} entries is written to user preferences under one key after each change. Loading
 * replays that array into the map. Listeners are told only when an id is seen for the first time.
 */
package cn.galbelor.wread.background.manager;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.background.AppInstances;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadFlagManager{
    private final String READ_FLAG_KEY = "readFlagKey";
    private SharedPreferences _spref;

    /**
     * Maps each id to its last saved position and is rebuilt from the stored array at startup.
     */
    private HashMap<Long,Integer> _readedArticleUnits; 

    private JSONArray _saveJSONArray;

    public  interface ReadFlagChangedListener {
        public void onReadFlagChanged();
    }
    private ArrayList<ReadFlagChangedListener> _listeners;
    
    public void registerReadFlagChangedListener(ReadFlagChangedListener l){
        _listeners.add(l);
    }
    
    public void UnRegisterReadFlagChangedListener(ReadFlagChangedListener l){
        _listeners.remove(l);
    }



    public ReadFlagManager(){
        _readedArticleUnits = new HashMap<Long, Integer>();
        _listeners = new ArrayList<ReadFlagChangedListener>();

        _spref = AppInstances.getUserPreference();
        loadFromDB();

        // Stays null when nothing was stored or the stored text failed to parse. In that case the
        // next save overwrites the stored value with a fresh array.
        if (_saveJSONArray == null){
            _saveJSONArray = new JSONArray();
        }
    }

    private void loadFromDB(){
        String temp = _spref.getString(READ_FLAG_KEY, null);
        if (temp != null){
            try {
                _saveJSONArray = new JSONArray(temp);
                parseJSONArray(_saveJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseJSONArray(JSONArray jsonArray){
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject obj = jsonArray.optJSONObject(i);
            if (obj != null){
                // Entries are applied in array order, so for a repeated id the last one wins.
                long id = obj.optLong("id");
                int scrollY = obj.optInt("position");
                _readedArticleUnits.put(id, scrollY);
            }
        }
    }

    public void addItem(long id, int position){
        boolean hasInsert = false;
        if (containID(id)){
            hasInsert = true;
        }
        _readedArticleUnits.put(id, position);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("position", position);
            // Each call appends a new entry, even for a known id. The last-wins replay on load
            // then restores the latest position.
            _saveJSONArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveToDB();

        // Listeners fire only for a new id; updating the position of a known article is silent.
        if (!hasInsert){
            notifyDataChanged();
        }
    }

    public int getPositionByID(long id){
        Integer position = _readedArticleUnits.get(id);
        // Unknown ids read as position 0.
        return position == null ? 0 : position.intValue();
    }

    private void notifyDataChanged(){
        for (ReadFlagChangedListener l : _listeners){
            l.onReadFlagChanged();
        }
    }

    public boolean containID(long id){
        return _readedArticleUnits.containsKey(id);
    }



    @TargetApi(9)
    private void saveToDB(){
        // From API level 9, apply writes in the background; older devices use the blocking commit.
        if(AndroidPlatformUtil.isBuildVersionCompatibleWith(9)){
            _spref.edit().putString(READ_FLAG_KEY, _saveJSONArray.toString()).apply();
        } else {
            _spref.edit().putString(READ_FLAG_KEY, _saveJSONArray.toString()).commit();
        }

    }
    
    

}
