/*
 * Asks the server on a worker thread whether an APK download should be offered and reports the
 * answer through a callback. The user id and language string are posted to the configured URL, and
 * the JSON reply is read as a DownloadApkBean. When the reply has success and has_message set,
 * five URL-decoded fields are joined with "<->" and passed to success. Every other well-formed
 * reply, and any field that is null or cannot be decoded, yields the string "nil". Only connection
 * errors, JSON errors and an empty body go to error.
 */
package net.miridor.miridorCheckin.io.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.bean.server.from.DownloadApkBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

public class DownloadApkStuff {
	private int timeoutInMillis;
	private String userApi;
	
	public DownloadApkStuff(int timeoutInMillis, String userApi) {
		this.userApi = userApi;
		this.timeoutInMillis = timeoutInMillis;
	}
	
	/**
	 * Returns at once; the callback runs on the new thread, not on the caller's.
	 */
	public void retrieveDownloadApkFromServerInThread(final Context context, final DefaultCallback<String> callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String userEmail = UserStuff.getUserId(context);
					String userLang = context.getString(R.string.language); // Get from main XML
					
					LogZg.debug(this, "[DOWNLOAD_APK_STUFF] Making a HTTP call! userApi: " + userApi);
					
					// Call our server
					String httpResult = HttpHelper.makeAnHttpCallToString(userApi, timeoutInMillis, true, true, 
							new PairParam("user_email", userEmail),
							new PairParam("language", userLang));
					
					LogZg.debug(this, "[DOWNLOAD_APK_STUFF] httpResult: " + httpResult);
					
					// Pass it through Gson
					Gson gson = new Gson();
					DownloadApkBean downloadApk = gson.fromJson(httpResult, DownloadApkBean.class);
					
					// Gson gives null for a null or empty body, so this reports an empty reply as
					// a parse error instead of "nil".
					if (downloadApk == null) {
						LogZg.error(this, "[DOWNLOAD_APK_STUFF] Empty response after makeAnHttpCall");
						callback.error(new JsonParseException("Empty response"));
						return;
					}
					
					LogZg.debug(this, "[DOWNLOAD_APK_STUFF] downloadApk: " + downloadApk.toString());
					
					if (downloadApk.isSuccess() && downloadApk.isHas_message()) {
						LogZg.debug(this, "[DOWNLOAD_APK_STUFF] Download is valid!");
						
						try {
							// The fields are decoded in a fixed order: title, content, internal
							// message, APK name, URL. For example, a title of Hi%21 and content of
							// a+b begin the result with "Hi!<->a b<->".
							String successText = 
									URLDecoder.decode(downloadApk.getNotification_title(), "UTF-8") +
									"<->" +
									URLDecoder.decode(downloadApk.getNotification_content(), "UTF-8") +
									"<->" +
									URLDecoder.decode(downloadApk.getInternal_message(), "UTF-8") +
									"<->" +
									URLDecoder.decode(downloadApk.getApk_name(), "UTF-8") +
									"<->" +
									URLDecoder.decode(downloadApk.getApk_url(), "UTF-8"); // Leave on end
							callback.success(successText);
						} catch (UnsupportedEncodingException e) {
							// This will never happen, but in this case we assume nil
							callback.success("nil");
						} catch (NullPointerException e) {
							// A field is missing, in this case we assume nil
							LogZg.error(this, "[DOWNLOAD_APK_STUFF] Missing field e" + e);
							// A null field makes URLDecoder.decode throw a NullPointerException,
							// so a partial reply turns into "nil" instead of a half-filled string.
							callback.success("nil");
						} catch (IllegalArgumentException e) {
							// A field could not be decoded, in this case we assume nil
							LogZg.error(this, "[DOWNLOAD_APK_STUFF] Undecodable field e" + e);
							callback.success("nil");
						}
					} else {
						// Only the log line differs between these cases; the callback always gets
						// "nil" through success, so callers must check for that string.
						if (!downloadApk.isSuccess()) {
							LogZg.error(this, "[DOWNLOAD_APK_STUFF] makeAnHttpCall was NOT success!");
						} else if (!downloadApk.isHas_message()) {
							LogZg.error(this, "[DOWNLOAD_APK_STUFF] has_message == false after makeAnHttpCall");
						} else {
							LogZg.error(this, "[DOWNLOAD_APK_STUFF] Unknown ERROR during 'retrieveDownloadApkFromServerInThread()'");
						}
						
						// In this case we assume nil
						callback.success("nil");
					}
				} catch (ConnectionException e) {
					// The call to the server failed
					LogZg.error(this, "[DOWNLOAD_APK_STUFF] ConnectionException e" + e);
					// Only network and JSON failures reach error, so a caller can tell "server
					// unreachable" from "nothing to offer".
					callback.error(e);
				} catch (JsonParseException e) {
					LogZg.error(this, "[DOWNLOAD_APK_STUFF] JsonParseException e" + e);
					callback.error(e);
				}
			}
		}).start();
	}
	
}
