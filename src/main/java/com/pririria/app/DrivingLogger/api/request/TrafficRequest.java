/*
 * Static client for the traffic service. getTrafficLogin trades the pid and app token for a
 * token_id kept in mTokenId. Every query and report then puts that token_id into the URL path, so
 * the login has to succeed first; otherwise the path contains "null". Queries return speed cameras
 * directly. Jam and police lists are also kept in static fields, which getTrafficJam and getPolice
 * read and clear resets. Parse failures give null arrays, and failed reports give false.
 */
package com.pririria.app.DrivingLogger.api.request;

import com.pririria.net.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficRequest {
    private static final String TEST_HOST = "http://staging-two.example/";
    private static final String HOST = "http://api-main.example/TrafficAPI/";
    private static final String URL = HOST + "trmgr/";
    private static final String RET = "ret";
    private static final String RADARS = "radars";
    private static final String TRAFFIC = "tfc";
    private static final String POLICE = "pol";

    /**
     * Last parsed jam and police lists. They are replaced on each matching request and may be
     * null.
     */
    private static Traffic[] mTraffics = null;
    private static Traffic[] mPolice = null;
    /**
     * Session id from the last getTrafficLogin call; any failure sets it back to null.
     */
    private static String mTokenId = null;

    public static boolean getTrafficLogin(String pid, String token) {
        try {
            // Path form is URL + "dr_login/" + pid + "/" + token; a null token is sent as the text
            // "null".
            String segment = URL + "dr_login/" + pid + "/" + token;
            String response = HttpRequest.hxHttpGet(segment);
            try {
                JSONObject reader = new JSONObject(response);
                mTokenId = reader.getString("token_id");
            } catch (JSONException e) {
                mTokenId = null;
            }
        } catch (Exception e) {
            mTokenId = null;
        }
        return checkTokenId();
    }

    public static boolean checkTokenId() {
        // Unlike the app token, "-1" is not treated as invalid here.
        return mTokenId != null && !mTokenId.equals("null");
    }

    /**
     * One mixed reply is parsed three times: the "tfc" array replaces the jam cache, "pol"
     * replaces the police cache, and "radars" is returned. A missing key sets just that result to
     * null.
     */
    public static HxRadar[] requestAll(double latitude, double longitude,
            int policeRangeInMeter, int trafficRangeInMeter,
            int speedRangeInMeter) {
        String responseBody = requestTraffics("dr_get_mixed", latitude,
                longitude, policeRangeInMeter, trafficRangeInMeter,
                speedRangeInMeter);
        mTraffics = getTraffics(TRAFFIC, responseBody);
        mPolice = getTraffics(POLICE, responseBody);
        return getRadar(responseBody);
    }

    public static HxRadar[] requestCamera(double latitude, double longitude,
            int rangeInMeter) {
        // Camera-only query; it leaves both caches unchanged.
        String responseBody = requestTraffics("dr_get_camera", latitude,
                longitude, rangeInMeter);
        return getRadar(responseBody);
    }

    /**
     * A missing field in any element throws JSONException and drops the whole array to null. An
     * empty "radars" array gives a zero-length array, not null.
     */
    protected static HxRadar[] getRadar(String json) {
        HxRadar[] radars = null;
        try {
            JSONObject reader = new JSONObject(json);
            JSONArray radarsJSONArray = reader.getJSONArray(RADARS);
            int radarsLength = radarsJSONArray.length();
            radars = new HxRadar[radarsLength];
            for (int i = 0; i < radarsLength; i++) {
                JSONObject current = radarsJSONArray.getJSONObject(i);
                HxRadar radar = new HxRadar();
                radar.latitude = current.getDouble("latitude");
                radar.longitude = current.getDouble("longitude");
                radar.direction = current.getInt("direction");
                radar.speedlimit = current.getInt("speedlimit");
                radar.distance = current.getDouble("distance");
                radars[i] = radar;
            }
        } catch (JSONException e) {
            radars = null;
        }
        return radars;
    }

    /**
     * Request traffic jam(traffic)
     */
    public static Traffic[] requestTrafficJam(double latitude, double longitude,
            int rangeInMeter) {
        // Jams come back under the "ret" key here, not "tfc".
        String responseBody = requestTraffics("dr_get", latitude, longitude,
                rangeInMeter);
        mTraffics = getTraffics(responseBody);
        return mTraffics;
    }

    /**
     * Request police
     */
    public static Traffic[] requestPolice(double latitude, double longitude,
            int rangeInMeter) {
        String responseBody = requestTraffics("dr_get_police", latitude,
                longitude, rangeInMeter);
        mPolice = getTraffics(responseBody);
        return mPolice;
    }

    public static String requestTraffics(String method, double latitude,
            double longitude, int rangeInMeter) {
        // For method "dr_get", token "abc", 25.03, 121.5 and range 500, the URL becomes URL +
        // "dr_get/abc/25.03/121.5/500", using Java's default double-to-text format.
        StringBuilder requestURL = new StringBuilder(URL);
        requestURL.append(method).append("/");
        requestURL.append(mTokenId).append("/");
        requestURL.append(latitude).append("/").append(longitude).append("/");
        requestURL.append(rangeInMeter);
        return HttpRequest.hxHttpGet(requestURL.toString());
    }

    public static String requestTraffics(String method, double latitude,
            double longitude, int policeRangeInMeter,
            int trafficRangeInMeter, int speedRangeInMeter) {
        // The coordinates stay in the path, while the three ranges and a fixed "m_spd_mcc" value
        // go as POST form fields.
        StringBuilder requestURL = new StringBuilder(URL);
        requestURL.append(method).append("/");
        requestURL.append(mTokenId).append("/");
        requestURL.append(latitude).append("/").append(longitude);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("m_pol", String.valueOf(policeRangeInMeter)));
        postData.add(new BasicNameValuePair("m_tfc", String.valueOf(trafficRangeInMeter)));
        postData.add(new BasicNameValuePair("m_spd", String.valueOf(speedRangeInMeter)));
        postData.add(new BasicNameValuePair("m_spd_mcc", "466"));
        return HttpRequest.hxHttpPost(requestURL.toString(), null, postData);
    }

    /**
     * Returns the cached array itself, so changes made by the caller also change the cache.
     */
    public static Traffic[] getTrafficJam() {
        return mTraffics;
    }

    public static Traffic[] getPolice() {
        return mPolice;
    }

    public static void clear() {
        mTraffics = null;
        mPolice = null;
    }

    private static Traffic[] getTraffics(String json) {
        // Single-list replies keep their array under "ret".
        return getTraffics(RET, json);
    }

    /**
     * Reads "lat", "lon" and "exp_secs" from each element; exp_secs is kept as text. Any missing
     * field or key makes the whole result null.
     */
    private static Traffic[] getTraffics(String key, String json) {
        Traffic[] traffics = null;
        try {
            JSONObject reader = new JSONObject(json);
            JSONArray trafficsJSONArray = reader.getJSONArray(key);
            int trafficsLength = trafficsJSONArray.length();
            traffics = new Traffic[trafficsLength];
            for (int i = 0; i < trafficsLength; i++) {
                JSONObject current = trafficsJSONArray.getJSONObject(i);
                Traffic traffic = new Traffic();
                traffic.latitude = current.getDouble("lat");
                traffic.longitude = current.getDouble("lon");
                traffic.exp_secs = current.getString("exp_secs");
                traffics[i] = traffic;
            }
        } catch (JSONException e) {
            traffics = null;
        }
        return traffics;
    }

    /**
     * Send traffic jam report
     */
    public static boolean sendReport(String latitude, String longitude) {
        // Reports a traffic jam at the given coordinates, which are passed as text.
        return sendReport("dr_add", latitude, longitude);
    }

    public static boolean sendPoliceReport(String latitude, String longitude) {
        return sendReport("dr_add_police", latitude, longitude);
    }

    /**
     * The path is URL/method/token_id/latitude/longitude, built by gerUriSegament. Any exception
     * outside the JSON parse makes the result false.
     */
    private static boolean sendReport(String method, String latitude,
            String longitude) {
        boolean ret = false;
        try {
            List<String> data = new ArrayList<String>();
            data.add(mTokenId);
            data.add(latitude);
            data.add(longitude);
            String segment = HttpRequest.gerUriSegament(URL, method, data);
            String json = HttpRequest.hxHttpGet(segment);
            String state = null;
            try {
                JSONObject reader = new JSONObject(json);
                // org.json's getString turns a number into text, so a numeric 1 or the string "1"
                // both give "1".
                state = reader.getString(RET);
            } catch (JSONException e) {
                state = null;
            }
            ret = checkSendReport(state);
        } catch (Exception e) {
        }
        return ret;
    }

    private static boolean checkSendReport(String state) {
        // Only the exact text "1" counts as an accepted report; null or any other value is false.
        return state != null && state.equals("1");
    }

}
