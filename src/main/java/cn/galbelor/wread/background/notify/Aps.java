/*
 * Reads the notification defaults flags (2 when absent) and the alert body from a push payload's
 * aps object; a null object leaves both unset.
 */
package cn.galbelor.wread.background.notify;

import org.json.JSONObject;

public class Aps {
	public int _defaults;
	public String _body;
	public Aps(JSONObject apsObj) {
		if (null != apsObj) {
			_defaults = apsObj.optInt("defaults", 2);
			JSONObject alertObj = apsObj.optJSONObject("alert");
			if (null != alertObj) {
				_body = alertObj.optString("body");
			}
		}
	}
}
