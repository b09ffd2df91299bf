/*
 * Performs blocking GET and JSON POST requests over HTTP or HTTPS, each gated by
 * isConnectionAllowed, which checks a system property and then the start times kept by
 * MetokConfig. Both request methods follow the same path: check the URL, check the gate, open a
 * connection with 30-second timeouts, add the caller's headers, and read a 200 body into one
 * string. They return "" rather than throwing on any failure, and release the reader and
 * connection in finally blocks.
 */
package com.xiaomi.metok.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpsUtils {

	/**
	 * Returns the body with its line breaks dropped, or "" when blocked, on a bad URL, a non-200
	 * status or any exception. headers must map String to String; other types throw
	 * ClassCastException, which is caught and gives "".
	 */
	public static String get(String url, Map headers) {
		String content = "";
		HttpURLConnection connection = null;
		BufferedReader bReader = null;
		// This only logs and does not return; an empty or null url goes on to new URL, which
		// throws MalformedURLException, so the result is still "".
		if (TextUtils.isEmpty(url)) {
			Logger.logError("httpsGet url is empty, return");
		}
		if (!isConnectionAllowed()) {
			Logger.logError("Cta not Allowed get");
			return "";
		}
		URL httpurl = null;
		try {
			httpurl = new URL(url);
		} catch (MalformedURLException e1) {
			Logger.logError("httpsGet generate url fail, return");
			return "";
		}
		try {
			// Both branches store into the same HttpURLConnection variable, and the https branch
			// adds a cast to the TLS subtype.
			if (httpurl.getProtocol().toLowerCase().equals("https")) {
				connection = (HttpsURLConnection)httpurl.openConnection();
			} else {
				connection = (HttpURLConnection)httpurl.openConnection();
			}
			// Each limit is 30000 ms; a timeout throws, is caught below, and leaves content as "".
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			// addRequestProperty appends rather than replaces, so a key that is already set ends
			// up carrying both values.
			if (headers != null && headers.size() > 0) {
				for (Object keyObject : headers.keySet()) {
					String key = (String)keyObject;
					String value = (String) headers.get(key);
					connection.addRequestProperty(key, value);
				}
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, is only logged and leaves
			// content as "".
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.logError("httpsGet responseCode: " + responseCode);
			} else {
				bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = bReader.readLine()) != null) {
					// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
					sb.append(line);
				}
				content = sb.toString();
				bReader.close();
			}
		} catch (Exception e) {
			Logger.logWarning("httpsGet Exception e:" + e);
		} finally {
            // This runs on every path once the connection is attempted. Close errors are ignored,
            // and closing a BufferedReader again after the success-path close has no further
            // effect.
            if (bReader != null) {
                try {
                	bReader.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                	connection.disconnect();
                } catch (Exception e) {
                }
            }
		}
		return content;
	}
	
	// Network access is allowed when the override property is set, or once three days have passed since first power-on.
	public static boolean isConnectionAllowed() {
		// The property override is checked first and skips every time check.
		if (SystemPropertyUtils.getBoolean("persist.sys.sc_allow_conn", false)) {
			Logger.logInfo("Allowed cause persist.sys.sc_allow_conn true");
			return true;
		} else {
			long firstPowerOnTime = MetokConfig.getInstance().getFirstStartTime();
			// A first start time above this fixed cutoff is read as wall-clock time and compared
			// with currentTimeMillis. At or below the cutoff, the code compares elapsedRealtime
			// with getLastStartTime instead.
			if (firstPowerOnTime > 1464278400000l) {
				long now = System.currentTimeMillis();
				Logger.logInfo("firstPowerOn times :" + firstPowerOnTime);
				// 259200000 ms is 3 × 24 × 3600 × 1000, and the check is strict. For example, a
				// first start at T allows traffic only from T + 259200001.
				if (now - firstPowerOnTime > 259200000l) {
					Logger.logInfo("Allowed cause times up");
					return true;
				}
			} else if (SystemClock.elapsedRealtime() - MetokConfig.getInstance().getLastStartTime() > 259200000l) {
				Logger.logInfo("Allowed cause times up, not correct time");
				return true;
			}
		}
		Logger.logError("not Allowed");
		return false;
	}

	public static String postJson(String url, String postData, Map headers) {
		String content = "";
		HttpURLConnection connection = null;
		BufferedReader bReader = null;
		// Unlike get, this method returns early when either the url or the body is empty.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(postData)) {
			Logger.logError("httpsPost url or postData is empty");
			return content;
		}
		if (!isConnectionAllowed()) {
            Logger.logError("Cta not Allowed post");
            return "";
        }
		URL httpurl = null;
		try {
			httpurl = new URL(url);
		} catch (MalformedURLException e1) {
			Logger.logError("httpsPost generate url fail, return");
			return "";
		}
		try {
			if (httpurl.getProtocol().toLowerCase().equals("https")) {
				connection = (HttpsURLConnection)httpurl.openConnection();
			} else {
				connection = (HttpURLConnection)httpurl.openConnection();
			}
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// This header is set before the caller's headers are added, so a caller-supplied
			// Content-Type is appended to it rather than replacing it.
			connection.setRequestProperty("Content-Type", "application/json");
			if (headers != null && headers.size() > 0) {
				for (Object keyObject : headers.keySet()) {
					String key = (String)keyObject;
					String value = (String) headers.get(key);
					connection.addRequestProperty(key, value);
				}
			}
			connection.connect();
			// The body is encoded with the platform default charset. The stream is written and
			// closed before getResponseCode, which waits for the reply.
			OutputStream oStream = connection.getOutputStream();
			oStream.write(postData.getBytes());
			oStream.close();
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.logError("httpsPost responseCode: " + responseCode);
			} else {
				bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bReader.readLine()) != null) {
					sb.append(line);
				}
				content = sb.toString();
				bReader.close();
			}
		} catch (Exception e) {
			Logger.logWarning("httpsPost Exception e:" + e);
		} finally {
            if (bReader != null) {
                try {
                	bReader.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                	connection.disconnect();
                } catch (Exception e) {
                }
            }
		}
		return content;
	}
}
