/*
 * Fetches an optional informational message for the user from the configured user API on a
 * background thread and hands it to a DefaultCallback. Each call starts its own thread, posts the
 * user id and the app's language string, and parses the JSON reply with Gson. It reports one of
 * three outcomes: a joined, URL-decoded message, the literal "nil" when there is nothing to show,
 * or error(e) for connection or parse failures. The callback runs on that worker thread.
 */
package net.miridor.miridorCheckin.io.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.bean.server.from.InfoMessageBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Retrieve message from server (something to inform user).
 */
public class InfoMessageStuff {

	private int timeoutInMillis;
	private String userApi;

	public InfoMessageStuff(int timeoutInMillis, String userApi) {
		this.userApi = userApi;
		this.timeoutInMillis = timeoutInMillis;
	}

	/**
	 * Calls back with "title&lt;-&gt;content&lt;-&gt;internal message", or "nil" when there is no message.
	 */
	public void retrieveInfoMessageFromServerInThread(
			final Context context,
			final DefaultCallback<String> callback
	) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					// getUserId caches its result statically, so only the first call in the
					// process queries accounts or the device id.
					String userId = UserStuff.getUserId(context);
					String language = context.getString(R.string.language);
					
					LogZg.debug(this, "[INFO_MESSAGE_STUFF] Making a HTTP call! userApi: "+userApi);
					
					String httpResult = HttpHelper.makeAnHttpCallToString(userApi, timeoutInMillis, true, true,
							new PairParam("user_email", userId)
							,new PairParam("language", language)
							);
					
					LogZg.debug(this, "[INFO_MESSAGE_STUFF] httpResult: "+httpResult);

					Gson gson = new Gson();
					InfoMessageBean infoMessage= gson.fromJson(httpResult, InfoMessageBean.class); 
					// Gson returns null instead of throwing for an empty body, so that case
					// becomes a parse error and reaches callback.error just like malformed JSON.
					if (infoMessage == null) {
						throw new JsonParseException("Empty response");
					}
					LogZg.debug(this, "[INFO_MESSAGE_STUFF] infoMessage: "+infoMessage.toString());
					
					// Both flags must hold; a failed request and a successful reply without a
					// message both end in "nil" below and differ only in what is logged.
					if(infoMessage.isSuccess() && infoMessage.isHas_message()){
						LogZg.debug(this, "[INFO_MESSAGE_STUFF] Info Message is valid!");
						
						try {
							// Fields are joined in the fixed order title, content, internal
							// message, and a null field becomes an empty segment. For example,
							// title "Hi", null content and internal "x" yield "Hi<-><->x".
							String result = 
									  decodeField(infoMessage.getNotification_title())
									  + "<->"
									  + decodeField(infoMessage.getNotification_content())
									  + "<->"
									  + decodeField(infoMessage.getInternal_message())
									  ;
							callback.success(result);
						} catch (UnsupportedEncodingException e) {
							callback.success("nil");
						} catch (IllegalArgumentException e) {
							LogZg.error(this, "[INFO_MESSAGE_STUFF] IllegalArgumentException e"+e);
							callback.success("nil");
						}
						
						
					}else{
						if(!infoMessage.isSuccess()){
							LogZg.error(this, "[INFO_MESSAGE_STUFF] makeAnHttpCall was NOT success!");
						}else{
							if(!infoMessage.isHas_message()){
								LogZg.error(this, "[INFO_MESSAGE_STUFF] has_message == false after makeAnHttpCall");
							}else{
								LogZg.error(this, "[INFO_MESSAGE_STUFF] Unknown ERROR during 'retrieveInfoMessageFromServerInThread()'");
							}
						}
						callback.success("nil");
					}
					
				} catch (ConnectionException e) {
					LogZg.error(this, "[INFO_MESSAGE_STUFF] ConnectionException e"+e);
					callback.error(e);
				}catch (JsonParseException e) {
					LogZg.error(this, "[INFO_MESSAGE_STUFF] JsonParseException e"+e);
					callback.error(e);
				}

			}
		});
		thread.start();
	}

	/**
	 * Decodes percent escapes and turns '+' into a space, so "Free%20wifi+now" becomes "Free wifi
	 * now".
	 */
	private static String decodeField(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLDecoder.decode(value, "UTF-8");
	}
}
