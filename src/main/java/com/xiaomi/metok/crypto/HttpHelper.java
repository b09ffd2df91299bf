/*
 * Sends JSON POST and plain GET requests with HttpURLConnection and returns the response body as a
 * string. Both request methods first ask isCtaAllowed, which decides from a system property and
 * the start times stored in Config whether network use is permitted yet. Each call opens its own
 * connection, applies 30-second connect and read timeouts, adds the caller's headers and
 * disconnects in a finally block, so calls share no connection state. Every refusal, non-200
 * status or exception yields an empty string rather than an error.
 */
package com.xiaomi.metok.crypto;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {

	/**
	 * Returns the response lines concatenated on HTTP 200; readLine strips line terminators, so a
	 * multi-line body comes back joined without newlines. Returns "" when url or postData is
	 * empty, when isCtaAllowed is false, when the URL cannot be parsed, or on any I/O error.
	 */
	public static String httpPost(String url, String postData,Map httpHeader) {
        String returnStr = "";
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(postData)) {
            MetokLog.error("httpsPost url or postData is empty");
            return returnStr;
        }
        
        if (!isCtaAllowed()) {
            MetokLog.error("Cta not Allowed post");
            return returnStr;
		}

        URL httpsURL = null;
        try {
        	httpsURL = new URL(url);
		} catch (MalformedURLException e1) {
			MetokLog.error("httpsPost generate url fail, return");
			return returnStr;
		}

        HttpURLConnection connection = null;
        try {
            // Both branches produce an HttpURLConnection. A scheme other than http or https opens
            // a different connection type, so the cast throws and the outer catch returns "".
            if (httpsURL.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) httpsURL.openConnection();
            } else {
                connection = (HttpURLConnection) httpsURL.openConnection();
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Content-Type is set before the caller's headers, and addRequestProperty appends
            // rather than replaces, so a caller-supplied Content-Type adds a second value.
            connection.setRequestProperty("Content-Type", "application/json");
            // The header map is raw: every key and value must be a String, or the cast throws and
            // the catch turns it into an empty result.
            if (httpHeader != null && httpHeader.size() > 0) {
                for(Object key : httpHeader.keySet()) {
                    String value = (String) httpHeader.get(key);
                    connection.addRequestProperty((String)key, value);
                }
            }
            connection.connect();
            OutputStream out = connection.getOutputStream();
            // getBytes with no charset uses the platform default, which is UTF-8 on Android.
            out.write(postData.getBytes());
            out.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                returnStr = sb.toString();
                reader.close();
            } else {
                returnStr = "";
                MetokLog.error("httpsPost responseCode: " + responseCode);
            }
        } catch (Exception e) {
            // Timeouts and other failures are logged and swallowed, so the caller sees "" unless
            // the body had already been assigned.
            MetokLog.warn("httpsPost Exception e:" + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return returnStr;
    }

    /**
     * Follows the same flow as httpPost, but sends no request body and no Content-Type header.
     */
    public static String httpGet(String url, Map httpHeader) {

        String returnStr = "";
        if (TextUtils.isEmpty(url)) {
            MetokLog.error("httpsGet url is empty, return");
        }
        
        if (!isCtaAllowed()) {
            MetokLog.error("Cta not Allowed get");
            return returnStr;
		}
        
        URL httpsURL = null;
        try {
        	httpsURL = new URL(url);
		} catch (MalformedURLException e1) {
			MetokLog.error("httpsGet generate url fail, return");
			return returnStr;
		}

        HttpURLConnection connection = null;
        try {
            if (httpsURL.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) httpsURL.openConnection();
            } else {
                connection = (HttpURLConnection) httpsURL.openConnection();
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            if (httpHeader != null && httpHeader.size() > 0) {
                for(Object key : httpHeader.keySet()) {
                    String value = (String) httpHeader.get(key);
                    connection.addRequestProperty((String)key, value);
                }
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                returnStr = sb.toString();
                reader.close();
            } else {
                returnStr = "";
                MetokLog.error("httpsGet responseCode: " + responseCode);
            }

        } catch (Exception e) {
            MetokLog.warn("httpsGet Exception e:" + e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return returnStr;
    }
    
    /**
     * Returns true when persist.sys.sc_allow_conn is true. Otherwise more than three days
     * (3*24*60*60*1000 = 259,200,000 ms) must have passed since a stored start time. A first start
     * time above a fixed threshold is compared with currentTimeMillis. Anything else falls back to
     * comparing the last start time with elapsedRealtime, the time since boot.
     */
    public static boolean isCtaAllowed() {
    	// Allowed starts true, so the property branch returns true without reading Config.
    	boolean Allowed=true;
		if (SystemProps.getBoolean("persist.sys.sc_allow_conn", false)) {
			MetokLog.info("Allowed cause persist.sys.sc_allow_conn true");
		} else {			
            long timeline = Config.getInstance().getFirstStartTime();
            // A first start time at or below the threshold, such as 0, selects the elapsed-time
            // branch.
            if (timeline > 1464278400000l) {
            	long currentTime = System.currentTimeMillis();
            	MetokLog.info("firstPowerOn times :" + timeline);
            	// The comparison is strict. With a first start at T, a current time of T +
            	// 259,200,001 ms allows, while exactly T + 259,200,000 ms refuses.
            	if ( (currentTime - timeline) > 3*24*60*60*1000l) {
            		Allowed=true;
            		MetokLog.info("Allowed cause times up");
            	} else {
                    Allowed=false;
                    MetokLog.error("not Allowed");
                }
			} else {
                long elapsedTime = SystemClock.elapsedRealtime();
				timeline = Config.getInstance().getLastStartTime();

				// A stored value larger than the current elapsed time makes the difference
				// negative, which refuses.
				if ((elapsedTime - timeline) > 3*24*60*60*1000l) {
					Allowed = true;
					MetokLog.info("Allowed cause times up, not correct time");
				} else {
					Allowed = false;
					MetokLog.error("not Allowed");
				}
			}
		}
		return Allowed;
    }
}
