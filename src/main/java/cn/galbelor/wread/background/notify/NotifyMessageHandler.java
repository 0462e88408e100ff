/*
 * Turns a raw push message string into app actions and system notifications. handleMessage parses
 * the JSON and walks each entry of its list. For each entry's data object it either hands
 * subscription updates to SubscribeUpdateNotifyManager or posts an EventBus event, then passes any
 * aps object to handleAps. handleAps shows a notification through sendSystemNotify when that
 * payload has a body and a type it handles.
 */
package cn.galbelor.wread.background.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.ui.utils.OpenActivityUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMessageHandler {
	/**
	 * Fixed notification IDs: reposting under the same ID replaces the earlier notification, and
	 * cancelSystemNotify takes one of these to remove it.
	 */
	public static final int kNotifyIDSubscribeUpdate = 1000001;
	public static final int kNotifyIDDefault = 1000000;

	public static void cancelSystemNotify(int notifyID) {
		NotificationManager notification_mgr = (NotificationManager) AppController.instance().getSystemService(Context.NOTIFICATION_SERVICE);
		notification_mgr.cancel(notifyID);
	}


	private static final int kTypeNone = -1;
	private static final int kTypeSubscribeUpdateMessage = 3;
	private static final int kTypeRecognizeResultUpdateMessage = 4;
	public static void handleMessage(String msgData) {
		LogEx.i("msgData: " + msgData);
		try {
			JSONObject json = new JSONObject(msgData);
			JSONArray msgArray = json.optJSONArray("list");

			if (msgArray != null) {
				for (int i = 0; i < msgArray.length() && null != msgArray; i++) {
					JSONObject tmp = msgArray.optJSONObject(i);
					if (tmp != null) {
						JSONObject data = tmp.optJSONObject("data");
						if (data != null) {
							// A missing type reads as 0 and matches neither branch, but the aps
							// step below still runs.
							int type = data.optInt("type");
							LogEx.i("type: " + type +
									", data: " + data.toString());
							if (type == kTypeSubscribeUpdateMessage) {
								SubscribeUpdateNotifyManager.instance().handleMessage(data);
							} else if (type == kTypeRecognizeResultUpdateMessage) {
								MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kImportPubAccountRecognizeResultUpdate);
								EventBus.getDefault().post(event);
							}
							JSONObject aps = data.optJSONObject("aps");
							if (null != aps) {
								handleAps(aps);
							}
						}
					} // if (null != tmp)
				} // for loop
			} // if (null != msgArray)
		} catch (JSONException e) {
			// Only parsing msgData itself can throw here, so malformed input is logged and nothing
			// is dispatched.
			e.printStackTrace();
		}
	}

	private static void handleAps(JSONObject apsObj) {
		// The Aps fields come from an aps object nested inside apsObj, while the type below is
		// read from apsObj itself.
		Aps aps = new Aps(apsObj.optJSONObject("aps"));
		if (!TextUtils.isEmpty(aps._body)) {
			int notifyID = kNotifyIDDefault;
			PendingIntent pendingIntent = null;
			int type = apsObj.optInt("type");
			// Only type -1 yields a pending intent; any other type, including a missing one read
			// as 0, leaves it null and no notification is shown.
			switch (type) {
				case kTypeNone:
					pendingIntent = OpenActivityUtils.getPendingIntent(OpenActivityUtils.ActivityType.kNone);
					break;
				default:
					break;
			}
			if (null != pendingIntent) {
				sendSystemNotify(notifyID, aps._defaults, aps._body, pendingIntent);
			}
		}
	}

    private static void sendSystemNotify(int notifyID, int defaults, String text, PendingIntent pendingIntent) {
		Context context = AppController.instance();

		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(text).setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.app_name)).setContentText(text).setContentIntent(pendingIntent).build();
		// Payload defaults are OR-ed onto the builder's, while flags are replaced outright, so the
		// notification is dismissed on tap and asks for the LED, which blinks 500 ms on and 1000
		// ms off.
		notification.defaults = notification.defaults | defaults;
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 500;
		notification.ledOffMS = 1000;
		NotificationManager notification_mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification_mgr.notify(notifyID, notification);
	}

}
