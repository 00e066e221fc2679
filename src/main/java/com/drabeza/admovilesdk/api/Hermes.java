package com.drabeza.admovilesdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.drabeza.admovilesdk.bean.BannerResponse;
import com.drabeza.admovilesdk.bean.BillingObject;
import com.drabeza.admovilesdk.bean.BillingResponse;
import com.drabeza.admovilesdk.bean.ClickResponse;
import com.drabeza.admovilesdk.bean.FeedbackResponse;
import com.drabeza.admovilesdk.bean.InstallResponse;
import com.drabeza.admovilesdk.bean.MID;
import com.drabeza.admovilesdk.bean.OpenResponse;
import com.drabeza.admovilesdk.bean.ProfileResponse;
import com.drabeza.admovilesdk.bean.PushOpenResponse;
import com.drabeza.admovilesdk.bean.PushReceivedResponse;
import com.drabeza.admovilesdk.bean.PushResponse;
import com.drabeza.admovilesdk.dao.JsonParser;
import com.drabeza.admovilesdk.util.ConnectionStatus;
import com.drabeza.admovilesdk.util.DeviceInformation;
import com.drabeza.admovilesdk.util.RequestURL;

import java.net.URLEncoder;

/**
 * This class makes the communication between the app and the ad server.
 * You can call install, push, open, feedback, billing, profile, banner or
 * click methods
 * 
 */

public class Hermes {

	private Context context;
	private String MIDJson;
	private MID mid = new MID();
	private static String applicationId;
	private static String URL;
	public static String senderId;
	private ConnectionStatus connectionStatus = new ConnectionStatus();

	/**
	 * Hermes construct
	 * 
	 * @param contextApp
	 *            app information
	 */
	public Hermes(Context contextApp) {
		context = contextApp;
		boolean sandboxEnabled = true;
		SharedPreferences mPref = contextApp.getSharedPreferences("mypref", 0);
		applicationId = mPref.getString("applicationId", "");
		senderId = mPref.getString("senderId", "");
		URL = mPref.getString("url", "");

		if ("http://203.0.113.10:4767/api".equals(URL)) {
			sandboxEnabled = true;
		} else if ("http://ad-server.example/api".equals(URL)) {
			sandboxEnabled = false;
		}

		DeviceInformation device = new DeviceInformation();
		mid = device.getData(contextApp, sandboxEnabled);

		JsonParser parser = new JsonParser();
		MIDJson = parser.getMIDJson(contextApp);

	}

	/**
	 * Hermes construct
	 * 
	 * @param contextApp
	 *            app information
	 * @param appId
	 *            application id
	 * @param senderId
	 *            push sender id
	 * @param isSandBox
	 *            true to use the sandbox server, false for production
	 */
	public Hermes(Context contextApp, String appId, String senderId,
			boolean isSandBox) {
		context = contextApp;
		/**
		 * Import informations from phone
		 */
		DeviceInformation device = new DeviceInformation();
		mid = device.getData(contextApp, isSandBox);

		JsonParser parser = new JsonParser();
		MIDJson = parser.getMIDJson(contextApp);

		SharedPreferences mPref = contextApp.getSharedPreferences("mypref", 0);
		mPref.edit().putString("applicationId", appId).commit();
		mPref.edit().putString("senderId", senderId).commit();

		if (isSandBox) {
			mPref.edit().putString("url", "http://203.0.113.10:4767/api")
					.commit();
			URL = "http://203.0.113.10:4767/api"; // sandbox
		} else {
			mPref.edit().putString("url", "http://ad-server.example/api").commit();
			URL = "http://ad-server.example/api"; // production
		}

		applicationId = appId;
		Hermes.senderId = senderId;

	}

	/**
	 * Send to the server all basic information about the application
	 * 
	 * @param senderId
	 *            push token
	 * @return InstallResponse object
	 */
	public InstallResponse install(String senderId) {
		InstallResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/install?");

		try {
			/**
			 * Encode all informations
			 */
			String encodedMid = URLEncoder.encode(this.MIDJson, "UTF-8");
			String app = URLEncoder.encode(Hermes.applicationId, "UTF-8");
			String push = URLEncoder.encode(senderId, "UTF-8");
			String version = URLEncoder
					.encode(this.mid.getSdkVersion() + "", "UTF-8");

			/**
			 * Build URL connection informing all parameters
			 */
			url.append("mid=" + encodedMid);
			url.append("&application_id=" + app);
			url.append("&push=" + push);
			url.append("&v=" + version);

			/**
			 * Do HTTP get using this URL
			 */
			String json = RequestURL.doHttpGet(url.toString());

			Log.d("Hermes",
					("Install: " + URL + "/install?" + "mid=" + this.MIDJson
							+ "&application_id=" + Hermes.applicationId
							+ "&push=" + senderId + "&v=" + this.mid
							.getSdkVersion()));

			Gson gson = new Gson();
			/**
			 * Convert JSON return to InstallResponse object and return it
			 */
			try {
				response = gson.fromJson(json, InstallResponse.class);
			} catch (Exception e) {
				// an unparsable response leaves the result null
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Hermes", "INSTALL");
		return response;
	}

	/**
	 * Send to the server basic data in order to get the application that will be
	 * displayed to the user.
	 * 
	 * @param from
	 *            Which screen calls the method (is useful to segment the
	 *            campaign)
	 * @return OpenResponse object
	 */
	public OpenResponse open(String from) {
		OpenResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/open?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String extra = URLEncoder.encode(from, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&v=" + version);
				url.append("&extra=" + extra);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to OpenResponse object and return it
				 */
				try {
					response = gson.fromJson(json, OpenResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "OPEN");
		return response;
	}

	/**
	 * Sends the push token to the server
	 * 
	 * @param pushToken
	 *            push token
	 * @return PushResponse object
	 */
	public PushResponse push(String pushToken) {

		PushResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/push?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String senderID = URLEncoder.encode(pushToken, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&push=" + senderID);
				url.append("&v=" + version);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());
				Log.d("Hermes Token:", pushToken);
				Log.d("Sender ID: ", senderId);
				Gson gson = new Gson();
				try {
					response = gson.fromJson(json, PushResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
				Log.d("Hermes", ("URL: " + URL + "/push?" + "mid=" + this.MIDJson
						+ "&application_id=" + Hermes.applicationId + "&push="
						+ pushToken + "&v=" + this.mid.getSdkVersion()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "PUSH");
		return response;
	}


	/**
	 * Tells to the server that the push was received
	 * 
	 * @param type
	 *            event type
	 * @return PushReceivedResponse object
	 */
	public PushReceivedResponse pushReceived(String type) {

		PushReceivedResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/event?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String messageType = URLEncoder.encode(type, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&event_type=" + messageType);
				url.append("&v=" + version);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to PushReceivedResponse object and return it
				 */
				try {
					response = gson.fromJson(json, PushReceivedResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
				Log.d("Hermes", ("URL: " + URL + "/event?" + "mid=" + this.MIDJson
						+ "&application_id=" + Hermes.applicationId
						+ "&receive_push=" + type + "&v=" + this.mid
						.getSdkVersion()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "PUSH_RECEIVED " + (response != null && response.isSuccess()));
		Log.d("Hermes",
				("PUSH RECEIVED URL: " + URL + "/event?" + "mid=" + this.MIDJson
						+ "&application_id=" + Hermes.applicationId
						+ "&event_type=" + type + "&v=" + this.mid
						.getSdkVersion()));
		return response;
	}

	/**
	 * Build metrics to know how many times the push related to a application is
	 * open
	 * 
	 * @param pushID
	 *            push ID
	 * @return PushOpenResponse object
	 */
	public PushOpenResponse pushOpen(String pushID) {

		PushOpenResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/push/open?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String push = URLEncoder.encode(pushID, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&push_id=" + push);
				url.append("&v=" + version);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to PushOpenResponse object and return it
				 */
				try {
					response = gson.fromJson(json, PushOpenResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "PUSH_OPEN");
		return response;
	}

	/**
	 * Insert user NPS feedback
	 * 
	 * @param like
	 *            Is the user liking the app
	 * @param recommend
	 *            Is the user recommending the app
	 * @param email
	 *            User email
	 * @param comment
	 *            User comment
	 * @param extra_info
	 *            Extra information
	 * @return FeedbackResponse object
	 */
	public FeedbackResponse feedback(int like, int recommend, String email,
									 String comment, String extra_info) {

		FeedbackResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/feedback");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");

				String likeStr = URLEncoder.encode(String.valueOf(like),
						"UTF-8");
				String recommendStr = URLEncoder.encode(
						String.valueOf(recommend), "UTF-8");

				String form = "";

				/**
				 * Build parameters to send in the request body
				 */
				form += "mid=" + encodedMid;
				form += "&application_id=" + app;
				form += "&v=" + version;
				form += "&like=" + likeStr;
				form += "&recommend=" + recommendStr;

				/**
				 * Optional informations are added only when not null, each
				 * of them encoded
				 */
				if (email != null) {
					String formEmail = URLEncoder.encode(email, "UTF-8");
					form += "&email=" + formEmail;
				}
				if (comment != null) {
					String encodedComment = URLEncoder.encode(comment, "UTF-8");
					form += "&comment=" + encodedComment;
				}
				if (extra_info != null) {
					String extraInfo = URLEncoder.encode(extra_info, "UTF-8");
					form += "&extra_info=" + extraInfo;
				}

				/**
				 * Do HTTP post using this URL
				 */
				String json = RequestURL.doHttpPost(url.toString(), form,
						"application/x-www-form-urlencoded; charset=utf-8");

				Gson gson = new Gson();
				/**
				 * Convert JSON return to FeedbackResponse object and return it
				 */
				try {
					response = gson.fromJson(json, FeedbackResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "FEEDBACK " + "SUCCESS=" + (response != null && response.isSuccess()));
		return response;
	}

	/**
	 * Get billing information
	 * 
	 * @param extProductId
	 *            value sent to the server
	 * @return BillingResponse object
	 */
	public BillingResponse billingGet(String extProductId) {

		BillingResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/billing?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String value = URLEncoder.encode(String.valueOf(extProductId),
						"UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&value=" + value);
				url.append("&v=" + version);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to BillingResponse object and return it
				 */
				try {
					response = gson.fromJson(json, BillingResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes",
				"BILLING GET " + "SUCCESS=" + (response != null && response.isSuccess()));
		return response;
	}

	/**
	 * Post billing information
	 * 
	 * @param extProductId
	 *            Product external id
	 * @param type
	 *            Type
	 * @param currency
	 *            Currency code
	 * @param price
	 *            Product price
	 * @param dataAPI
	 *            Receipt data
	 * @param signatureAPI
	 *            Transaction type
	 * @param subscription
	 *            Subscription type
	 * @return BillingResponse object
	 */
	public BillingResponse billingPost(String extProductId, String type,
									   String currency, double price, String dataAPI,
									   String signatureAPI, String subscription) {
		BillingResponse response = null;

		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/billing");
		BillingObject jsonObject = new BillingObject();

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				jsonObject.setApplicationId(Hermes.applicationId);
				jsonObject.setMid(this.MIDJson);
				jsonObject.setExternalProductId(extProductId);
				jsonObject.setType(type);
				jsonObject.setCurrency(currency);
				jsonObject.setPrice(price);
				jsonObject.setReceiptData(dataAPI);
				jsonObject.setTransactionType(signatureAPI);
				jsonObject.setSubscriptionType(subscription);

				Gson jSon = new Gson();
				String data = jSon.toJson(jsonObject);

				/**
				 * Do HTTP post using this URL
				 */
				String json = RequestURL.doHttpPost(url.toString(), data,
						"application/json; charset=utf-8");

				Gson gson = new Gson();
				/**
				 * Convert JSON return to BillingResponse object and return it
				 */
				try {
					response = gson.fromJson(json, BillingResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Log.d("Hermes", "BILLING " + "POST SUCCESS=" + (response != null && response.isSuccess()));
		return response;
	}

	/**
	 * Get profile information
	 * 
	 * @param extProductId
	 *            Product external id
	 * @return ProfileResponse object
	 */
	public ProfileResponse profile(int extProductId) {

		ProfileResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/profile?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String extProdId = URLEncoder.encode(
						String.valueOf(extProductId), "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&external_product_id=" + extProdId);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to ProfileResponse object and return it
				 */
				try {
					response = gson.fromJson(json, ProfileResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes",
				("PROFILE " + "SUCCESS=" + (response != null && response.isSuccess())) + "\n"
						+ "Message = " + (response != null ? response.getMessage() : null));
		return response;
	}

	/**
	 * Get Banner information
	 * 
	 * @param locale
	 *            locale
	 * @param returnMode
	 *            return mode
	 * @return BannerResponse object
	 */
	public BannerResponse banner(String locale, String returnMode) {

		BannerResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/banner?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String encodedLocale = URLEncoder.encode(locale, "UTF-8");
				String encodedReturnMode = URLEncoder.encode(returnMode, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&v=" + version);
				url.append("&locale=" + encodedLocale);
				url.append("&returnMode=" + encodedReturnMode);
				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to BannerResponse object and return it
				 */
				try {
					response = gson.fromJson(json, BannerResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "BANNER " + "SUCCESS=" + (response != null && response.isSuccess()));
		return response;
	}

	/**
	 * Get Click information
	 * 
	 * @param locale
	 *            locale
	 * @param returnMode
	 *            return mode
	 * @param campaignId
	 *            campaign id
	 * @return ClickResponse object
	 */
	public ClickResponse click(String locale, String returnMode,
								String campaignId) {

		ClickResponse response = null;
		StringBuilder url = new StringBuilder();
		url.append(URL);
		url.append("/click?");

		/**
		 * This context will be used to check the internet connection
		 */
		if (connectionStatus.checkConnectivity(context)) {
			try {
				/**
				 * Encode all informations
				 */
				String encodedMid = URLEncoder.encode(MIDJson, "UTF-8");
				String app = URLEncoder.encode(applicationId, "UTF-8");
				String version = URLEncoder
						.encode(this.mid.getSdkVersion() + "", "UTF-8");
				String encodedLocale = URLEncoder.encode(locale, "UTF-8");
				String encodedReturnMode = URLEncoder.encode(returnMode, "UTF-8");
				String campaignIdEncrypted = URLEncoder
						.encode(campaignId, "UTF-8");

				/**
				 * Build URL connection informing all parameters
				 */
				url.append("mid=" + encodedMid);
				url.append("&application_id=" + app);
				url.append("&v=" + version);
				url.append("&locale=" + encodedLocale);
				url.append("&returnMode=" + encodedReturnMode);
				url.append("&campaign_id=" + campaignIdEncrypted);

				/**
				 * Do HTTP get using this URL
				 */
				String json = RequestURL.doHttpGet(url.toString());

				Gson gson = new Gson();
				/**
				 * Convert JSON return to ClickResponse object and return it
				 */
				try {
					response = gson.fromJson(json, ClickResponse.class);
				} catch (Exception e) {
					// an unparsable response leaves the result null
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Hermes", "CLICK " + "SUCCESS=" + (response != null && response.isSuccess()));
		return response;
	}
}
