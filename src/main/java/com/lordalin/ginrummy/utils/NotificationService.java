/*
 * Fetches a list of server notifications for this device and turns them into either a one-time
 * modal dialog or stored preferences. runNotificationService sends an asynchronous GET request,
 * and its listener stores the parsed JSON in the static notificationData.
 * proccessNotificationMessage must run later, once that field is set, to act on it. The singleton
 * keeps the stage from the latest getInstance call, and the showedOneModal flag limits each
 * processing pass to displaying at most one modal.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.ginrummy.interfaces.IPlatformUtils;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.services.JedisService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches notification data from the server and applies it as modals or preferences
 */
public class NotificationService 
{
	
	private static NotificationService instance;
	/**
	 * Static and overwritten by every getInstance call, so modals are built on the stage passed
	 * most recently, even when the instance already existed.
	 */
	private static Stage mStage;
	/**
	 * Stays null until a response parses; a failed or cancelled request, or a parse error, leaves
	 * the previous value in place.
	 */
	public static JsonValue notificationData;

	/**
	 * Reset at the start of each processing pass and set only when a modal is actually shown, so
	 * later queued modal entries skip themselves.
	 */
	private boolean showedOneModal;
	private GenericModal modal;
	
	/**
	 * Get an instance of this class
	 * @param pStage
	 * @return
	 */
	public static NotificationService getInstance(Stage pStage)
	{
		mStage = pStage;
		if(instance == null)
		{
			instance = new NotificationService();
		}
		
		return instance;
	}
	
	/**
	 * Request the notification data from the server
	 * @param counter
	 */
	public void runNotificationService(int counter) 
	{
		try		
		{
	        IPlatformUtils platformUtils = ScreenManager.getPlatformUtils();

	        boolean hasWifi = platformUtils.hasWifiConnection();
	        String deviceId = platformUtils.getPhoneId();
	        
	        if(deviceId == null){
	        	deviceId = "";
	        }
	        
	        //Get player email
	        Profile prof = Profile.getProfile();
	        // When a profile exists, its email replaces the device id for both the phone_id
	        // parameter and the hash.
	        if(prof != null){
	        	deviceId = prof.emailId;
	        }
	        
	        LogUtil.i("Phone id: " + deviceId);
	                
	        // The hash is a SHA-1 of the sent id plus a fixed suffix, and it is sent alongside the
	        // id as the "hash" parameter.
	        String hash = ScreenManager.getPlatformUtils().encodeToSHA1(deviceId + "1912");

	        Map<String, String> parameters = new HashMap<String, String>();
	        parameters.put("phone_id", deviceId);
	        parameters.put("app_package", "com.lordalin.ginrummy");
	        parameters.put("provider", Configuration.provider.toString().toLowerCase());
	        parameters.put("app_version", String.valueOf(platformUtils.getVersionCode()));
	        parameters.put("device_model", platformUtils.getModel());
	        parameters.put("os_version", String.valueOf(platformUtils.getSDKVersion()));
	        parameters.put("platform", Gdx.app.getType().toString());
	        parameters.put("wifi", String.valueOf(hasWifi));
	        parameters.put("carrier", platformUtils.getCarrierName().toLowerCase());
	        parameters.put("run_count", String.valueOf(counter));
	        parameters.put("is_xlarge", String.valueOf(Tools.isTablet()));
	        parameters.put("hash", hash);
	        
	        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
	        String url = JedisService.getBaseUrl() + "/service/notification/index.php";
	        request.setUrl(url);
	        // The parameters are URL-encoded into the body of this GET request rather than
	        // appended to the URL.
	        request.setContent(HttpParametersUtils.convertHttpParameters(parameters));
	        
	        // The request is asynchronous and the method returns before any response, so
	        // notificationData may still be null or stale when processing runs.
	        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
	            @Override
	            public void handleHttpResponse(Net.HttpResponse httpResponse) {

	            	String result = httpResponse.getResultAsString();
	            	LogUtil.i(result);
	            	
	        		try
	        		{
	            		notificationData = new JsonReader().parse(result);
	        		}
	        		catch (Exception e)
	        		{
	        			LogUtil.e(e);
	        		}
	            }

	            @Override
	            public void failed(Throwable t) {
	            }

				@Override
				public void cancelled() {
				} 
	        });		
		}
		catch (Exception e)
		{
			// Catches setup failures, including a null platform utils object, which ScreenManager
			// returns before a game is initialized.
			LogUtil.e(e);
		}
   }

	/**
	 * Process the notification service data to show a modal or store preferences
	 */
	public void proccessNotificationMessage() 
	{
		// Looked up once before the loop; a visible generic modal blocks every notification modal
		// in this pass.
		Group modalGroup = mStage.getRoot().findActor("generic_modal");
		if(notificationData != null)
		{
			showedOneModal = false;
			try 
			{
				final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");

				// Expects an array under "signal" whose entries carry a "type" of "modal" or
				// "pref"; entries of any other type are ignored.
				JsonValue notifsArray = notificationData.get("signal");
				Iterator<JsonValue> iterator = notifsArray.iterator();
				while(iterator.hasNext())
				{
					final JsonValue notification = iterator.next();
					String type = notification.getString("type");
					if("modal".equals(type) && !showedOneModal && !modalGroup.isVisible())
					{
						// The flag tested in the loop condition is still false while iterating,
						// because only the posted runnables set it, so several runnables can be
						// queued. The check inside run lets only the first one that really shows a
						// modal take effect, since they run in posting order.
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								
								try {
									if(!showedOneModal) {
										showNotificationModal(notification);
									}
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						});

					}
					else if("pref".equals(type))
					{
						String key = notification.getString("key");
						String var = notification.getString("var");
						// var selects the typed setter; any other var stores nothing, though the
						// flush still runs.
						if("int".equals(var))
						{
							int value = notification.getInt("value");
							prefs.putInteger(key, value);
						}
						else if("bool".equals(var))
						{
							boolean value = notification.getBoolean("value");
							prefs.putBoolean(key, value);
						}
						else if("str".equals(var))
						{
							String value = notification.getString("value");
							prefs.putString(key, value);
						}
						// Flushed after each pref entry, so entries written before a later failure
						// are already persisted.
						prefs.flush();
					}
				}
			} 
			catch (Exception e) 
			{
				LogUtil.i("NotificationService", "Processing of Notification Sercvice failed: " + e);
			}
		}
	}
	
	/**
	 * Shows the modal based on the messageData from the notification service
	 * @param messageData
	 * @throws Exception
	 */
	private void showNotificationModal(JsonValue messageData) throws Exception
	{
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		final String title = messageData.getString("title");
		final String body = messageData.getString("body");
		String hash = messageData.getString("hash");
		
		// The message hash is the preference key, and a missing key defaults to true. Each
		// distinct message is therefore shown once and marked false before it is displayed.
		boolean showModal = prefs.getBoolean(hash, true);
		if(showModal)
		{
			showedOneModal = true;
			prefs.putBoolean(hash, false);
			prefs.flush();

			// Also kept in the field, so getModal returns the most recently shown notification
			// modal.
			final GenericModal modal = this.modal = new GenericModal(mStage);
			modal.setName("notif_modal");
			modal.setBody(body);
			modal.setTitle(title);

			// Each option sets one button; a later option for the same button replaces the label
			// and callback of an earlier one.
			JsonValue buttons = messageData.get("option");
			Iterator<JsonValue> btnIter = buttons.iterator();
			
			while(btnIter.hasNext())
			{
				JsonValue option = btnIter.next();
				String type = option.getString("type");
				String label = option.getString("label");

				if("link".equals(type))
				{
					final String href = option.getString("href");
					modal.setPositiveButtonText(label);
					modal.positiveCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object pCallbackValue) 
						{
							Gdx.net.openURI(href);
							modal.close();
						}
					};
				}
				else if("cancel".equals(type) || "not_again".equals(type))
				{
					modal.setNegativeButtonText(label);
					modal.negativeCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object pCallbackValue) 
						{
							modal.close();
						}
					};
				}
				else if("cancelable".equals(type))
				{
					// On non-desktop platforms the dialog cannot be dismissed without pressing a
					// button, and this negative button exits the game.
					if(!Tools.isDesktop())
					{
						modal.setCancelable(false);
					}
					modal.setNegativeButtonText(label);
					modal.negativeCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object pCallbackValue) 
						{
							ScreenManager.getPlatformUtils().exitGame();
						}
					};
				}
			}

			modal.show();
		}
	}

	/**
	 * @return the modal
	 */
	public GenericModal getModal() {
		return modal;
	}
}
