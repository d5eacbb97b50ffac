/*
 * Static client for the driving logger's account API, built on the shared HttpRequest helpers.
 * getAppLogin fetches a session token into the shared mToken and, when it is valid, passes it on
 * to TrafficRequest.getTrafficLogin, so app login must come before any traffic call. The other
 * calls cover version lookup, device signup, user registration and verification, and track upload
 * through a local multipart POST. Most network or JSON failures end as null, false or -4 instead
 * of an exception.
 */
package com.pririria.app.DrivingLogger.api.request;

import android.util.Log;

import com.pririria.net.HttpRequest;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final String TEST_HOST = "http://staging-one.example/";
    private static final String HOST = "http://api-main.example/DRAPI/";
    private static final String URL = HOST + "drmgr/";
    /**
     * Session token from the last getAppLogin call, or null after a failed login; getTraficLogin
     * hands it to the traffic service.
     */
    private static String mToken = null;

    /**
     * The traffic login result is returned here, but getAppLogin ignores it.
     */
    public static boolean getTraficLogin(String pid) {
        return TrafficRequest.getTrafficLogin(pid, mToken);
    }

    /**
     * Returns the "version" field of the reply, or null if the request or the parsing throws
     * anything.
     */
    public static String getVersionCheck() {
        String target = null;
        String segment = URL + "vcheck/drivingrecorder_pro";
        try {
            String response = HttpRequest.hxHttpGet(segment);
            JSONObject reader = new JSONObject(response);
            target = reader.getString("version");
        } catch (Exception e) {
        }
        return target;
    }

    /**
     * @return true if a valid token was received, otherwise false
     */
    public static boolean getAppLogin(String pid) {
        // Every failure path sets mToken to null, so a token from an earlier successful login does
        // not survive a failed one.
        try {
            String segment = URL + "applogin/" + pid;
            String response = HttpRequest.hxHttpGet(segment);
            try {
                JSONObject reader = new JSONObject(response);
                mToken = reader.getString("token");
            } catch (JSONException e) {
                mToken = null;
            }
        } catch (Exception e) {
            mToken = null;
        }
        // The traffic login runs only with a valid token, and its outcome does not change the
        // returned value, so this can return true even when the traffic login failed.
        boolean ret = checkToken();
        if (ret) {
            getTraficLogin(pid);
        }
        return ret;
    }

    public static boolean checkToken() {
        // A token counts as valid only if it is non-null and is neither the text "null" nor "-1";
        // org.json's getString returns "null" when the JSON value is null.
        return mToken != null && !mToken.equals("null") && !mToken.equals("-1");
    }

    /**
     * The five values go into the path after "appsignup" in this order, through
     * HttpRequest.gerUriSegament. Returns the server's pid, or null on any failure.
     */
    public static String sendRegister(String imei, String sex, String carYear,
            String carCC, String locale) {
        String pid = null;
        try {
            List<String> data = new ArrayList<String>();
            data.add(imei);
            data.add(sex);
            data.add(carYear);
            data.add(carCC);
            data.add(locale);
            String segment = HttpRequest.gerUriSegament(URL, "appsignup",
                    data);
            String json = HttpRequest.hxHttpGet(segment);
            pid = getPid(json);
        } catch (Exception e) {
        }
        return pid;
    }

    /**
     * Returns null when the body is not JSON or has no "pid"; there is no other check on the
     * value.
     */
    private static String getPid(String json) {
        String pid = null;
        try {
            JSONObject reader = new JSONObject(json);
            pid = reader.getString("pid");
        } catch (JSONException e) {
            pid = null;
        }
        return pid;
    }

    /**
     * The pid goes into the path and the credentials go as POST form fields "id" and "pw". Any
     * exception ends in false.
     */
    public static boolean sendUserReg(String pid, String userName,
            String userPass) {
        boolean ret = false;
        try {
            List<String> data = new ArrayList<String>();
            data.add(pid);
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("id", userName));
            postData.add(new BasicNameValuePair("pw", userPass));
            String segment = HttpRequest.gerUriSegament(URL, "reg", data);
            String json = HttpRequest.hxHttpPost(segment, null, postData);
            ret = check(json);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Only "ret" == 1 is success; a missing or non-integer "ret", or a body that is not JSON,
     * gives false.
     */
    private static boolean check(String json) {
        boolean ret = false;
        try {
            JSONObject reader = new JSONObject(json);
            ret = reader.getInt("ret") == 1;
        } catch (JSONException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Posts the same "id"/"pw" fields to "verify" and uses the same rule as check, where success
     * means "ret" == 1.
     */
    public static boolean sendVerifyUser(String userName, String userPass) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("id", userName));
        postData.add(new BasicNameValuePair("pw", userPass));
        String segment = URL + "verify";
        String json = HttpRequest.hxHttpPost(segment, null, postData);
        return check(json);
    }

    /**
     * @return the server's "ret" value, or -4 if it could not be read
     */
    public static int uploadFile(String pid, String userName, String userPass,
            String time, File file) {
        // Sends the pid, credentials and "refts" time as text parts and the file as the "track"
        // part, all through this class's multipart hxHttpPost.
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("pid", pid));
        postData.add(new BasicNameValuePair("id", userName));
        postData.add(new BasicNameValuePair("pw", userPass));
        postData.add(new BasicNameValuePair("refts", time));
        String segment = URL + "upload";
        String json = hxHttpPost(segment, null, postData, file);
        return getState(json);
    }

    private static int getState(String json) {
        // -4 is returned when "ret" cannot be read. For example, a non-200 reply makes hxHttpPost
        // return "", new JSONObject("") throws JSONException, and the result is -4.
        int state = -4;
        try {
            JSONObject reader = new JSONObject(json);
            state = reader.getInt("ret");
        } catch (JSONException e) {
        }
        return state;
    }

    /**
     * For upload files
     */
    public static String hxHttpPost(String uri, Header[] headers, List<NameValuePair> postData, File file) {
        // Stays "" unless the server answers 200, and also when any exception is caught below.
        String result = "";
        DefaultHttpClient client = HttpRequest.getHxHttpClient();
        try {
            MultipartEntity entity = new MultipartEntity();
            if (postData != null) {
                for (NameValuePair nvp : postData) {
                    // Each form pair becomes a text part, in list order.
                    entity.addPart(nvp.getName(), new StringBody(nvp.getValue()));
                }
            }
            if (file != null) {
                entity.addPart("track", new FileBody(file));
            }
            HttpPost httppost = new HttpPost(new URI(uri));
            if (headers != null) {
                httppost.setHeaders(headers);
            }
            // This is set after the caller's headers, so it replaces any User-Agent passed in.
            httppost.setHeader("User-Agent", "Android");
            httppost.setEntity(entity);
            HttpResponse response = client.execute(httppost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Log.e("http post error", e.toString());
        } finally {
            // Shuts down the client's connection manager on every path, so the client cannot be
            // reused after this call.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

}
