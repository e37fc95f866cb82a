/*
 * Sends HTTPS GET requests to a remote camera-report service. Static helpers build the download
 * and report query URLs from a UserCameraParam, and two Thread subclasses run each request off the
 * caller's thread. The download thread hands the raw response stream to an OnDownloadListener, or
 * null on failure. The report thread reads the whole body, reduces it to a byte status with
 * getStatus and passes that to an OnReportNewLocationListener. Both threads check a volatile
 * cancel flag after connecting and skip the callback once it is set.
 */
package uk.co.solmeno.usercamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.HttpException;

import uk.co.solmeno.assistant.DebugLog;

public class UserCameraTransferProvider {

	private static final String TAG = "UserCameraTransferProvider";
	private static final boolean DEBUG = false;
	
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Used for both the connect and read timeouts, in milliseconds, so neither connecting nor
	 * waiting on a read blocks longer than 5 seconds.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Status codes passed to OnReportNewLocationListener.onComplete as bytes. getStatus may also
	 * return negative codes parsed from the server reply.
	 */
	private static final int TRANSFER_SUCCESS      = 0x01;
	private static final int TRANSFER_CANCEL       = 0x02;
	private static final int TRANSFER_ERROR_CONNECTING     = 0x04;
	private static final int TRANSFER_PROGRESS = 0x03;
	private static final int DB_PARSE_ERROR = 0x05;
	private static final int TRANSFER_FAILED = 0x06;
	
	private static final String URL_DOWNLOAD_PREFIX = "https://data.atudo.net/output/mobile.php?";
	private static final String URL_UPLOAD_PREFIX = "https://input.atudo.net/report.php?";
	
	private static final String URL_OUTPUT_VER = "v=4";
	private static final String URL_LAT = "lat=";
	private static final String URL_LON = "lon=";
	private static final String URL_SPEED = "speed=";
	private static final String URL_CSPEED = "cspeed=";
	private static final String URL_DIRECTION = "direction=";
	private static final String URL_VER = "ver=";
	private static final String URL_SESSION = "session=";
	private static final String URL_KEY = "key=YOUR_API_KEY";
	private static final String URL_ART = "art=0";
	private static final String URL_TYPE = "type=1";
	private static final String URL_DELIMITER = "&";
	
	public static final String DOWNLOAD_FILE_NAME = "_usercam.db";

	private static final String TABLE_NAME = "blitzermob";

	UserCameraTransferProvider() {
	}

	/**
	 * Parameters are appended in a fixed order after the version flag. lat and lon use Java's
	 * default double formatting, so 51.5 appears as 51.5, unlike the fixed six decimals in
	 * getReportUrl.
	 */
	public static String getDownloadUrl(UserCameraParam param, int usercamVer, String wifiMacAddr) {
		String url = URL_DOWNLOAD_PREFIX;
		url += URL_OUTPUT_VER;
		url += (URL_DELIMITER + URL_LAT + param.lat);
		url += (URL_DELIMITER + URL_LON + param.lon);
		url += (URL_DELIMITER + URL_SESSION + wifiMacAddr);
		url += (URL_DELIMITER + URL_VER + usercamVer);
		url += (URL_DELIMITER + URL_CSPEED + param.currentSpeed);
		url += (URL_DELIMITER + URL_DIRECTION + param.direction);
		url += (URL_DELIMITER + URL_KEY);
		return url;
	}

    /**
     * Coordinates are formatted with Locale.US and six decimals, so the decimal separator is a dot
     * whatever the device locale; 51.5 becomes 51.500000. The report also carries roadSpeed, which
     * the download URL leaves out.
     */
    public static String getReportUrl(UserCameraParam param, int usercamVer, String wifiMacAddr) {
        String url = URL_UPLOAD_PREFIX;
        url += URL_KEY;
        url += URL_DELIMITER + URL_LAT + String.format(Locale.US, "%.6f", param.lat);
        url += URL_DELIMITER + URL_LON + String.format(Locale.US, "%.6f", param.lon);
        url += URL_DELIMITER + URL_SESSION + wifiMacAddr;
        url += URL_DELIMITER + URL_SPEED + param.roadSpeed;
        url += (URL_DELIMITER + URL_CSPEED + param.currentSpeed);
        url += (URL_DELIMITER + URL_VER + usercamVer);
        url += (URL_DELIMITER + URL_ART);
        url += (URL_DELIMITER + URL_TYPE);
        url += (URL_DELIMITER + URL_DIRECTION + param.direction);
        return url;
    }
	
	/**
	 * Throws HttpException carrying the server's status message for any code other than 200, so
	 * callers can tell a rejected request from a network IOException. Otherwise it reads the full
	 * body as UTF-8, in 4096-character chunks, until end of stream.
	 */
	private static String getResponseFrom(HttpURLConnection c) throws IOException, HttpException {

		StringBuilder string = new StringBuilder();
		char[] buffer = new char[4096];
		int length;

		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new HttpException(c.getResponseMessage());
		}

		BufferedReader reader = new BufferedReader(
				new InputStreamReader(c.getInputStream(), DEFAULT_CHARSET));

		while ((length = reader.read(buffer)) != -1) {
			string.append(buffer, 0, length);
		}

		return string.toString();
	}

    private static byte getStatus(String response) {
	    byte status = TRANSFER_SUCCESS;
	    if(null != response) {
    	    int begin = response.indexOf("<status>");
    	    int end = response.indexOf("</status>");
    	    // a response without a status element counts as success
    	    String str = (begin < 0 || end < begin) ? "" : response.substring(begin + "<status>".length(), end);
    	    
            if(null != str && 0 != str.length()) {
                // The checks run in the order -15, -14, -11 and use contains, so the first match
                // wins. For example, <status>-14</status> yields -14, while other status text such
                // as 1 leaves TRANSFER_SUCCESS.
                if(str.contains("-15")) {
                    status = -15;
                } else if(str.contains("-14")) {
                    status = -14;
                } else if(str.contains("-11")){
                    status = -11;
                }                       
            }
	    }

	    return status;
	}
	
	/**
	 * Runs one download request: construct it with the query values and listener, then call start.
	 */
	public static class UserCameraDownloadThread extends Thread {
		private UserCameraParam mParam;
		private int mUserCameraVer;
		private File mFileDir;
		private String mWifiMacAddress;
		private OnDownloadListener mDownloadListener = null;
		private volatile boolean mCanceled = false;

		public UserCameraDownloadThread(UserCameraParam param,
		        int usercamVer, File fileDir, String wifiMacAddr,
		        OnDownloadListener listener) {
		    mParam = param;
			mUserCameraVer = usercamVer;
			mFileDir = fileDir;
			mWifiMacAddress = wifiMacAddr;
			mDownloadListener = listener;
		}
		
		/**
		 * Only sets the flag, so an in-progress connect or read is not interrupted. The flag is
		 * checked after connecting and again before the success callback.
		 */
		public synchronized void cancel() {
			mCanceled = true;
		}

		public void run() {
            HttpURLConnection urlCon = null;
            InputStream urlStream = null;
            String downloadUrl = getDownloadUrl(mParam, mUserCameraVer, mWifiMacAddress);
            try {
                URL url = new URL(downloadUrl);
                urlCon = (HttpURLConnection) url.openConnection();
                if(urlCon != null) {
                    urlCon.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
                    urlCon.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
                    urlCon.setRequestMethod("GET");
                    urlCon.setDoInput(true);
                    urlCon.connect();
                    // Checked only after connect returns, since connect itself can block up to the
                    // timeout.
                    if(!mCanceled) {
                        if(urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            urlStream = urlCon.getInputStream();
                            if(!mCanceled) {
                            	if(null != mDownloadListener) {
                            		// The stream is closed and the connection disconnected in the
                            		// finally block as soon as this call returns. The listener
                            		// must therefore read all the data it needs before returning.
                            		mDownloadListener.onDownloadComplete(urlStream);
                            	}
                            }
                        } else if(null != mDownloadListener) {
                            // A null stream tells the listener that the download failed
                            mDownloadListener.onDownloadComplete(null);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException and is caught first, so a bad URL is
                // only logged and the listener is never called.
                DebugLog.e(TAG, e.toString());
            } catch (IOException e) {
                DebugLog.e(TAG, e.toString());
                // A network failure reports null unless the thread was cancelled, the same as the
                // non-200 case.
                if(!mCanceled && null != mDownloadListener) {
                    mDownloadListener.onDownloadComplete(null);
                }
            } finally {
                if(urlStream != null) {
                    try {
                        urlStream.close();
                    } catch (IOException e) {
                        DebugLog.e(TAG, e.toString());
                    }
                }
                if(urlCon != null) {
                    urlCon.disconnect();
                }
            }
		}
	}
	
	public static class ReportNewLocationThread extends Thread {
		private UserCameraParam mParam;
		private int mUserCameraVer;
		private String mWifiMacAddress;
		private OnReportNewLocationListener mReportListener = null;
		private volatile boolean mCanceled = false;

		public ReportNewLocationThread(UserCameraParam param,
		        int usercamVer, String wifiMacAddr,
		        OnReportNewLocationListener listener) {
		    mParam = param;
			mUserCameraVer = usercamVer;
			mWifiMacAddress = wifiMacAddr;
			mReportListener = listener;
		}
		
		public synchronized void cancel() {
			mCanceled = true;
		}

		/**
		 * Unlike the download, the body is read here on the worker thread, so the listener
		 * receives only the status byte.
		 */
		public void run() {
            HttpURLConnection urlCon = null;
            String reportUrl = getReportUrl(mParam, mUserCameraVer, mWifiMacAddress);
            try {
                URL url = new URL(reportUrl);
                urlCon = (HttpURLConnection) url.openConnection();
                if(urlCon != null) {
                    urlCon.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
                    urlCon.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
                    urlCon.setRequestMethod("GET");
                    urlCon.connect();
                    if(!mCanceled) {
                        // Throws HttpException for non-200 replies, which the handler below
                        // reports as TRANSFER_FAILED.
                        String response = getResponseFrom(urlCon);
                        byte status = getStatus(response);
                        if(mReportListener != null) {
                            mReportListener.onComplete(status);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                DebugLog.e(TAG, e.toString());
            } catch (IOException e) {
                DebugLog.e(TAG, e.toString());
                if(!mCanceled && mReportListener != null) {
                    // A connection or read failure maps to TRANSFER_ERROR_CONNECTING, value 4.
                    mReportListener.onComplete((byte) TRANSFER_ERROR_CONNECTING);
                }
            } catch (HttpException e) {
                DebugLog.e(TAG, e.toString());
                if(!mCanceled && mReportListener != null) {
                    // A non-200 reply maps to TRANSFER_FAILED, value 6.
                    mReportListener.onComplete((byte) TRANSFER_FAILED);
                }
			} finally {
                if(urlCon != null) {
                    urlCon.disconnect();
                }
            }
		}
	}
	
	public interface OnDownloadListener {
		void onDownloadComplete(InputStream in);
	}

    public interface OnReportNewLocationListener {
        void onComplete(byte status);
    }
	
	/**
	 * A plain value holder filled by the caller. currentSpeed and direction go into both URLs;
	 * roadSpeed goes only into the report.
	 */
	public static class UserCameraParam {
	    public double lat;
	    public double lon;
	    public int currentSpeed;
	    public int roadSpeed;
	    public int direction;
	}
}
