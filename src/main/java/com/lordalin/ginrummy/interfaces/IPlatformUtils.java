/*
 * Platform services the shared game code depends on. It covers remote images and data, analytics
 * tracking, in-app purchase, device and carrier facts, key state, encryption, hashing, an input
 * dialog and connectivity checks.
 */
package com.lordalin.ginrummy.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.ginrummy.utils.Callback;

public interface IPlatformUtils {

	/**
	 * Pixmap loads report through the callback; getRemoteData instead returns the bytes directly.
	 */
	void getSingleRemotePixmap(String path, Callback<Pixmap> callback);

	int getVersionCode();

	void exitGame();

	void init();

	void trackEvent(String category, String action, String label);

	void trackPageView(String path);

	void requestPurchase() throws Exception; //For payment

	void restorePurchase() throws Exception; //For payment

	/**
	 * Receives the outcome of requestPurchase and restorePurchase.
	 */
	void setInAppCallback(Callback<Object> callback);

	boolean isFacebookAppInstalled();

	byte[] getRemoteData(String url);

	void getRemotePixmap(String url, Callback<Pixmap> callback);
	
	boolean isBillingSupported();

	int getSDKVersion();

	void log(String text);

	boolean isCarrierPersonal();

	void showFullAds();

	void setKeyEnterPressed(boolean keyEnterPressed);

	boolean isKeyEnterPressed();

	boolean isServiceRunning();

	boolean isBigPhoneScreen();

	boolean isFroyo();

	String decrypt(String encodedString);

	String encrypt(String orgString);

	void updateDebugButton();

	boolean isKeyBackPressed();

	boolean isKeyboardHidden();

	String getCarrierName();

	String getModel();

	boolean isSamsungDevice();

	boolean isTablet();

	int getAndroidSDKNumber();

	String getPhoneId();

	String parseDoubleAsString(double value);

	String encodeToSHA1(String input);

	/**
	 * Shows a text-input dialog with accept and cancel labels; the matching callback fires for
	 * each button.
	 */
	void showInputModal(String title, String description, String aceptar,
			String cancelar, Callback<Object> callbackOk, Callback<Object> callbackCancel);

	boolean hasInternetConnection();

	boolean hasWifiConnection();

	
}
