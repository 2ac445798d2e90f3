/*
 * Starts the application by copying global configuration into static fields that WebServiceClient,
 * WebAPIAsync, WebSet and Crypto share. URLs, identifiers and source values come from native
 * getters in NativeLibrary. The stored UrlIndex picks which of three endpoint and image URL pairs
 * is active, and saved session values are restored into WebAPIAsync. OneSignal handlers store
 * incoming notifications, may update the balance and its views, and may trigger a settings sync;
 * an opened notification launches NotificationActivityAction. onCreate ends by comparing resource
 * strings and a colour with the native source values and throws when they differ.
 */
package com.ralrofen.mobile.nc.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.util.PermissionActivity;
import app.util.WebServiceClient;
import app.util2.Logger;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.onesignal.OSInAppMessageAction;
import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends MultiDexApplication {
	/**
	 * Key-value store created in onCreate; onCreate and the notification handlers read and write
	 * keys such as GT_PLAYER_ID, UrlIndex and the saved session values through it.
	 */
	public static Logger storage;
	public static AppConfig appConfig;
	/**
	 * Receives the new balance string from NotificationReceiver when a notification carries a
	 * Balance for this user; null means no listener is called.
	 */
	public static BalanceListener balanceListener;

	public static void setBalanceListener(BalanceListener balanceListener) {
		App.balanceListener = balanceListener;
	}

	/**
	 * Native getters backed by NativeLibrary, which the static initializer loads; onCreate reads
	 * the app id, IV, service URL, endpoint URLs, image URLs and source values from them.
	 */
	public native String getAppId();
	public native String getAppIv();
	public native String getAppUrlmservice();
	public native String getAppUrlmyurlu1();
	public native String getAppUrlmyurlu2();
	public native String getAppUrlmyurlu3();
	public native String getAppSource();
	public native String getAppSourceColor();
	public native String getAppUrlmyurlimg1();
	public native String getAppUrlmyurlimg2();
	public native String getAppUrlmyurlimg3();

	// appconfig start
	String colorId;
	// appconfig end
	
	public static String appSource = "", appSourceColor = "";
	/**
	 * Persisted choice among the three URL pairs: "1", "2" and "3" select the first, second and
	 * third native endpoint and image URL; onCreate overwrites it from storage.
	 */
	public static String urlIndex = "1";

	@Override
	public void onCreate() {
		super.onCreate();
			
		// initialize app context
		WebServiceClient.initialize(getApplicationContext(), getAppUrlmservice());

		storage = new Logger(WebServiceClient.appContext);

		// initialize webapi
		WebAPIAsync.defaultIndex = WebServiceClient.appContext.getPackageName();

		// set custom drawables
		ActionSheet.backgroundResource = R.drawable.brder_sheet_cancel;
		ActionSheet.backgroundResource = R.drawable.brder_sheet_button;
		ActionSheet.textColor = -1;

		MultiDex.install(this);

		// appconfig start
		colorId = String.valueOf(R.color.appColor);
		// appconfig end
			
		// set locale
		setupLocale();

		// Restores the player id saved by an earlier run before OneSignal reports its ids; if the
		// read fails, Crypto.playerId keeps its previous value.
		try {
			Crypto.playerId = storage.get("GT_PLAYER_ID");
		} catch (Exception e) {
		}

		// Registers the receive and open handlers below, shows notifications that arrive in focus
		// as in-app alerts, and unsubscribes the device when notifications are disabled.
		OneSignal.startInit(WebServiceClient.appContext)
				.setNotificationReceivedHandler(new NotificationReceiver())
				.setNotificationOpenedHandler(new NotificationOpenedHandler())
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.InAppAlert)
				.unsubscribeWhenNotificationsAreDisabled(true)
				.setInAppMessageClickHandler(new OneSignal.InAppMessageClickHandler() {
					@Override
					public void inAppMessageClicked(OSInAppMessageAction args) {
						args.toJSONObject();
					}
				}).init();
		OneSignal.startInit(WebServiceClient.appContext);
		// The cached id is replaced and saved only when none is cached or the trimmed cached id
		// differs from the reported one. Example: cached "abc" with reported "abc" writes nothing;
		// a reported "xyz" sets playerId and GT_PLAYER_ID to "xyz".
		OneSignal.idsAvailable(
						new OneSignal.IdsAvailableHandler() {
						@Override
						public void idsAvailable(String userId, String registrationId) {
							if (Crypto.playerId == null || Crypto.playerId.trim().equals("")
									|| !Crypto.playerId.trim().equals(userId)) {
								Crypto.playerId = userId;
								// save to storage
								try {
									App.storage.put("GT_PLAYER_ID", Crypto.playerId);
								} catch (Exception exx) {
								}
							}
						}
					});
		
		// appconfig start
		try {
			// If the read throws, urlIndex keeps its default "1"; a null or empty result is
			// handled by the first-run branch below.
			urlIndex = storage.get("UrlIndex");
		} catch (Exception e) {

		}
		try {
			// First run: persist index "1" and use the first endpoint and image URL.
			if (urlIndex == null || urlIndex.equals("")) {
				// initialize urls
				storage.put("UrlIndex", "1");
			
				//Primary
				WebServiceClient.currentUrl = WebAPIAsync.endpoint = getAppUrlmyurlu1();
				WebSet.baseUrl = getAppUrlmyurlimg1(); 
			} else {
				// Maps the stored string to 0..2. Any other value keeps -1, matches no case in the
				// next switch, and leaves currentUrl, endpoint and baseUrl unassigned by this
				// block.
				int urlIndexCondition = -1;
				switch (urlIndex) {
				case "1":
					urlIndexCondition = 0;
					break;
				case "2":
					urlIndexCondition = 1;
					break;
				case "3":
					urlIndexCondition = 2;
					break;
				
				}

				switch (urlIndexCondition) {
				case 0:
					//Primary
					WebServiceClient.currentUrl = WebAPIAsync.endpoint = getAppUrlmyurlu1();
					WebSet.baseUrl = getAppUrlmyurlimg1(); 
					break;
				case 1:
					WebServiceClient.currentUrl = WebAPIAsync.endpoint = getAppUrlmyurlu2();
					WebSet.baseUrl = getAppUrlmyurlimg2(); 
					break;
				case 2:
					WebServiceClient.currentUrl = WebAPIAsync.endpoint = getAppUrlmyurlu3();
					WebSet.baseUrl = getAppUrlmyurlimg3(); 
                    break;
				}	

			}
			
			Crypto.appContext = WebServiceClient.appContext;
			// The Crypto key bytes come from the manifest meta-data entry whose name is the native
			// app id, parsed by readMetaBytes.
			Crypto.keyBytes = readMetaBytes(getAppId());
			Crypto.appId = getAppId();
			Crypto.appIv = getAppIv();

			WebAPIAsync.appContext = WebServiceClient.appContext;
			// Roles are assigned in rotated order: WebAPIAsync's tertiaryUrl gets the first native
			// URL, primaryUrl the second and secondaryUrl the third. WebSet's image URLs below
			// keep the straight first, second, third order.
			WebServiceClient.urlFirst = WebAPIAsync.tertiaryUrl = getAppUrlmyurlu1();
			WebServiceClient.urlBackup = WebAPIAsync.primaryUrl = getAppUrlmyurlu2();
			WebServiceClient.urlThird = WebAPIAsync.secondaryUrl = getAppUrlmyurlu3();
			
			WebSet.primaryUrl = getAppUrlmyurlimg1(); 
			WebSet.secondaryUrl = getAppUrlmyurlimg2(); 
			WebSet.tertiaryUrl = getAppUrlmyurlimg3(); 
			
			// Kept for the resource comparisons at the end of onCreate.
			appSource = getAppSource();
			appSourceColor = getAppSourceColor();

			// appconfig end
		} catch (Exception e1) {
		}
		
		try {
			// Storage keys do not match the field names (userName reads LentBal, deviceId reads
			// user_name, tokenKey reads password); keep these pairings when renaming either side.
			// A throw skips every assignment that follows it.
			WebAPIAsync.oid = storage.get("OID");
			WebAPIAsync.decryptKey = storage.get("ENCKEY");
			WebAPIAsync.defaultId = "11111111111111";
			WebAPIAsync.userName = storage.get("LentBal");
			WebAPIAsync.balance = storage.get("USERBALANC");
			WebAPIAsync.deviceId = storage.get("user_name");
			WebAPIAsync.tokenKey = storage.get("password");
			Crypto.deviceSerial = storage.get("DeviceSerial");
			
		} catch (Exception e) {
			
		}

    	// appconfig start
		appConfig = new AppConfig() {
        };
		// appconfig end
		
		 if (!WebServiceClient.appContext.getResources().getString(R.string.app_title).equals(appSource))// integrity check
		      throw new RuntimeException("");
		
		 // Like the check just above it, app_name must equal the native source string, and
		 // appColor must equal the parsed native colour. Any mismatch throws and stops application
		 // start. Color.parseColor also throws if appSourceColor is not a valid colour string.
		 if (!WebServiceClient.appContext.getResources().getString(R.string.app_name).equals(appSource))// integrity check
		      throw new RuntimeException("");
		 
		 if (!(WebServiceClient.appContext.getResources().getColor(R.color.appColor) == Color.parseColor(appSourceColor)))// integrity check
		      throw new RuntimeException("");
	}

	/**
	 * install new language
	 */
	private void setupLocale() {
		//sd card permission
		try {
			// The permission is requested through a PermissionActivity created here and then
			// checked again right after. The Arabic default locale is set only if that second
			// check passes, and any exception is ignored.
			if (!PermissionActivity.isPermissionGranted(WebServiceClient.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				new PermissionActivity().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WebServiceClient.appContext);
			}

			if (PermissionActivity.isPermissionGranted(WebServiceClient.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final Locale customLocale = new Locale("ar");
				Locale.setDefault(customLocale);
			}
		} catch (Exception noE) {
		}
	}

	/**
	 * Parses a manifest meta-data string of comma-separated hex bytes. Example: "0a,ff,10" gives
	 * {10, -1, 16}, since (byte) 255 is -1. Missing meta-data, a missing name or a non-hex token
	 * goes to the catch, which returns a new 9-element array.
	 */
	public static byte[] readMetaBytes(String name) {
		try {
			String base64Value = App.appContext().getPackageManager()
					.getApplicationInfo(App.appContext().getPackageName(),
							PackageManager.GET_META_DATA)
					.metaData.getString(name);
			String[] keyBytes = base64Value.split(",");
			byte[] byteArray = new byte[keyBytes.length];
			int j = 0;
			for (String byteValue : keyBytes) {
				byteArray[j++] = (byte) Integer.parseInt(byteValue, 16);
			}
			return byteArray;
		} catch (Exception ex) {
			return new byte[9];
		}
	}

	public static Context appContext() {
		return WebServiceClient.appContext;
	}

	/**
	 * For each incoming notification, builds a row {id, sender, title, body, date} and appends it
	 * to NotificationActivityAction.notifications. When the notification has additional data, it
	 * also branches on NotificationType.
	 */
	private class NotificationReceiver implements OneSignal.NotificationReceivedHandler {
		@Override
		public void notificationReceived(OSNotification notification) {
			notification.isAppInFocus = true;
			String title = notification.payload.sound;
			String senderDateTime = null;
			try {
				// The sender defaults to the Arabic admin label. If NotificationSender is absent,
				// or there is no additional data, the lookup throws and the default is kept.
				senderDateTime = "مدير النظام";
				senderDateTime = notification.payload.additionalData
						.getString("NotificationSender");
			} catch (Exception ex) {

			}

			try {
				String[] notificationData = null;
				if ((notification.payload.additionalData != null)) {
					// Looks for UserID. When its value matches WebAPIAsync.deviceId, ignoring case
					// and surrounding spaces, the remaining keys are searched for Balance, which
					// updates the balance and notifies the listener. Because the inner loop
					// advances the same iterator, Balance is seen only if it comes after UserID,
					// and keys it consumes are not revisited by the outer loop.
					for (Iterator<String> it = notification.payload.additionalData.keys(); it
							.hasNext();) {
						boolean keyPropeterSearch = false;
						String key = it.next();
						if (key.toUpperCase().equals("USERID"))
							keyPropeterSearch = WebAPIAsync.deviceId.trim()
									.toUpperCase()
									.equals(notification.payload.additionalData
											.getString("UserID").trim()
											.toUpperCase());

						while (keyPropeterSearch && it.hasNext()) {
							key = it.next();
							if (key.toUpperCase().equals("BALANCE")) {
								WebAPIAsync.balance = notification.payload.additionalData
										.getString("Balance");

								if (App.balanceListener != null) {
									App.balanceListener.onBalanceChanged(WebAPIAsync.balance);
								}

								break;
							}
						}
					}

					// The row is dated with the server's NotificationDate. If that key is missing,
					// getString throws JSONException and the notification is not added to the
					// list.
					notificationData = new String[] {
							WebServiceClient.database.nextId(), senderDateTime,
							notification.payload.title, notification.payload.body,
							notification.payload.additionalData.getString("NotificationDate") };
					// Types "0" (admin) and "4" (order cancellation) are only saved. Type "3" is
					// saved and also updates the balance when UserID matches deviceId. Type "10"
					// saves nothing but refreshes data and syncs settings. Any other type goes
					// only into the in-memory list.
					if (notification.payload.additionalData.getString("NotificationType").equals(
							"0")) { // admin
								// message
						WebServiceClient.repository
								.saveNotification(notificationData);
					} else if (notification.payload.additionalData.getString("NotificationType")
							.equals("3")) { // balance
											// update
						WebServiceClient.repository
								.saveNotification(notificationData);

						if (WebAPIAsync.deviceId.trim().toUpperCase()
								.equals(notification.payload.additionalData.getString("UserID")
										.trim().toUpperCase())) {
							WebAPIAsync.balance = notification.payload.additionalData
									.getString("Balance");

							if (App.balanceListener != null) {
								App.balanceListener.onBalanceChanged(WebAPIAsync.balance);
							}
						}
					} else if (notification.payload.additionalData.getString("NotificationType")
							.equals("4")) { // order
							// cancellation
						WebServiceClient.repository
								.saveNotification(notificationData);

						String currentOid = notification.payload.additionalData.getString("OID");
						String orderStatus = notification.payload.additionalData.getString("Status");
						currentOid.equals("");
					} else if (notification.payload.additionalData.getString("NotificationType")
							.equals("10")) { // Service provider update
						// Starts a data refresh, then downloads customer info, states and
						// governorates again through syncSettings.
						WebServiceClient.startDataUpdate(false, null);
						syncSettings();
					}

					// The views are rewritten only when all three static MainActivity views are
					// non-null. Each balance view shows the resource "your balance" text, the
					// amount and the rial text; the lent balance shows WebAPIAsync.userName.
					if ((MainActivity.userBalanceView != null)
							&& (MainActivity.availBalanceView != null)
							&& (MainActivity.navLentBalanceView != null)) {
						MainActivity.userBalanceView
								.setText(WebServiceClient.appContext
										.getResources().getString(
												R.string.act_your_bal)
										+ " "
										+ WebAPIAsync.balance
										+ " "
										+ WebServiceClient.appContext
												.getResources().getString(
														R.string.act_rial));
						MainActivity.refreshBalanceViews();
						MainActivity.availBalanceView
								.setText(WebServiceClient.appContext
										.getResources().getString(
												R.string.act_your_bal)
										+ " "
										+ WebAPIAsync.balance
										+ " "
										+ WebServiceClient.appContext
												.getResources().getString(
														R.string.act_rial));
						MainActivity.navLentBalanceView
								.setText("الرصيد الاَجل: "
										+ WebAPIAsync.userName
										+ " "
										+ WebServiceClient.appContext
												.getResources().getString(
														R.string.act_rial));
						(new MainActivity()).updateBalanceViews();
					}
				} else {
					// Without additional data, the row is dated with the local database's current
					// date.
					notificationData = new String[] {
							WebServiceClient.database.nextId(), senderDateTime,
							notification.payload.title, notification.payload.body,
							WebServiceClient.database.currentDate() };
				}
				
				
				// The shared list is created on first use, so rows that arrive before the
				// notification screen reads the list are kept.
				if (NotificationActivityAction.notifications == null)
					NotificationActivityAction.notifications = new ArrayList<String[]>();
					
				NotificationActivityAction.notifications.add(notificationData);				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts NotificationActivityAction in a new task, or brings it to the front, when the user
	 * opens a notification; the openURL extra it passes is null.
	 */
	private class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
		/**
		 * Opens the notification screen when a notification is opened.
		 */
		@Override
		public void notificationOpened(OSNotificationOpenResult result) {

			OSNotificationAction.ActionType actionType = result.action.type;
			String optionalData = null;

			// Returns without opening anything when the notification reports isAppInFocus.
			boolean isNotificationNull = result.notification.isAppInFocus;
			if (isNotificationNull) {
				return;
			}

			if (actionType == OSNotificationAction.ActionType.Opened) {
				Intent intent = new Intent(getApplicationContext(),
						NotificationActivityAction.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("openURL", optionalData);

				startActivity(intent);
			}
		}
	}

	// provides the native configuration getters
	static {
		// Runs when the class loads, so the native getters that onCreate calls are bound by then.
		System.loadLibrary("NativeLibrary");
	}
	
	/**
	 * Splits a server table whose rows are separated by "::" and cells by "!!". Example:
	 * "a!!b::c!!d" gives {{"a","b"},{"c","d"}}. Each row is replaced by its own split, so rows may
	 * differ in length from the first. An empty string returns null, and a null input throws into
	 * the catch, which also returns null.
	 */
	protected String[][] parseTable(String serverTable) {
		String[][] tableItems = null;
		try {
			if (!serverTable.equals("")) {
				String[] rowItems = serverTable.split("::");
				if (rowItems.length > 0) {
					int rows = rowItems.length;
					int cols = rowItems[0].split("!!").length;
					tableItems = new String[rows][cols];

					int index = 0;
					for (String item : rowItems) {
						tableItems[index] = item.split("!!");
						index++;
					}
				}
			}
			return tableItems;
		} catch (Exception ex) {
			return tableItems;
		}
	}
	
	/**
	 * Posts a SynchSettings request whose model holds four encrypted tokens: package id, app
	 * version, the APPPROPERTIES marker and the uppercased device serial. The result saves
	 * customer info, then States, then Governories, and each save runs only if the previous one
	 * returned true. The success toast appears only when all three succeed.
	 */
	private void syncSettings() {
		try {						
						String methodNameSetting = "SynchSettings";
						JSONObject postDataParams = new JSONObject();
						JSONObject postDataModels = new JSONObject();
						postDataParams.put("token1", Crypto.encrypt("com.ralrofen.nc.app", ""));
						postDataParams.put("token2", Crypto.encrypt(WebAPIAsync.getVersion(), ""));
						postDataParams.put("token3", Crypto.encrypt("APPPROPERTIES", ""));
						postDataParams.put("token4", Crypto.encrypt(Build.SERIAL.toUpperCase(), ""));
						
						postDataModels.put("model", postDataParams);
						
						WebSet webSetServiceTypes = new WebSet(this,
								new WebSetListener() {
									@Override
									public void onStart(String actionString) {
									}									
									@Override
									public void onResult(String actionString, String resultString) {
										try {
											String[] keys = new String[] {
														"About", "Conditions", "ContactInfo",
														"CustomerServiceNumbers" };
												String[] itemValues = new String[keys.length];
												
												// A missing customer-info key throws before anything
												// is saved, and the error is logged under expp22. A
												// missing States or Governories key throws after
												// customer info has already been saved.
												JSONObject propertiesValues = new JSONObject(
														resultString);
												for (int i = 0; i < itemValues.length; i++) {
													itemValues[i] = propertiesValues
															.getString(keys[i]);
												}											
												
												boolean isError = true;
												if (WebServiceClient.repository.saveCustomerInfo(itemValues)) {
													if (WebServiceClient.repository
															.saveStates(parseTable(propertiesValues
																	.getString("States"))))
														if (WebServiceClient.repository
																.saveGovernories(parseTable(propertiesValues
																		.getString("Governories")))) {
															isError = false;
														}
												}
												
												if (!isError)
												{
													Toast.makeText(App.this,
														"InsertAboutSuccessfully", Toast.LENGTH_LONG).show();												
												}
										} catch (Exception ex) {
											Log.v("expp22", ex.getMessage());
										}
									}					

									@Override
									public void onCancel() {
									}
								});
						// Sends the method name and the serialized model; the response reaches the
						// listener's onResult above.
						webSetServiceTypes.execute(methodNameSetting,
								postDataModels.toString());
			} catch (Exception e) {
		}		
	}
}
