/*
 * Parses the route server's JSON reply into a heartbeat interval in milliseconds, a host IP and a
 * port, and keeps the raw reply for logging.
 */
package cn.zenrario.push.service;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class Route {
    public long mHeartbeatInterval;
    public String mHostIp;
    public int mHostPort;
    public String mOriginData;

    public Route(String result) throws JSONException, NumberFormatException {
        mOriginData = result;
        L.v("Route result: " + result);
        JSONObject object = new JSONObject(result);
        // "heart" is a number of seconds given as a string, so "60" becomes 60000 ms. A missing
        // key throws JSONException and a non-numeric value throws NumberFormatException, and run()
        // treats either one as a failed attempt.
        mHeartbeatInterval = TimeUnit.SECONDS.toMillis(Integer.parseInt(object.getString("heart")));
        mHostIp = object.getString("ip");
        mHostPort = Integer.parseInt(object.getString("port"));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Route{");
        sb.append("mHeartbeatInterval=").append(mHeartbeatInterval);
        sb.append(", mHostIp='").append(mHostIp).append('\'');
        sb.append(", mHostPort=").append(mHostPort);
        sb.append(", mOriginData='").append(mOriginData).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
