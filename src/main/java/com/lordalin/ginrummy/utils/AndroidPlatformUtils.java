/*
 * Adapts Android services to the game's platform interface: network state, device and build
 * details, screen size classes, billing, analytics, remote image download and SHA-1 hashing. The
 * two key flags are static, so every instance and any other class share them. init clears both
 * flags, and setKeyEnterPressed and isKeyEnterPressed write and read the same field. Billing goes
 * through the public inAppHelper, which must be assigned before requestPurchase or
 * restorePurchase; otherwise those throw, and setInAppCallback does nothing. The remote pixmap
 * methods each start their own thread and report through the callback, passing null when any
 * exception is caught.
 */
package com.lordalin.ginrummy.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.ginrummy.MainActivity;
import com.lordalin.ginrummy.billing.AndroidBillingHelper;
import com.lordalin.ginrummy.interfaces.IPlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class AndroidPlatformUtils implements IPlatformUtils {

	/**
	 * Starts true, but init sets it to false; nothing in this class sets it back to true.
	 */
	public static boolean IS_PRE_IME_BACK_PRESSED = true;
	public static boolean IS_KEY_ENTER_PRESSED = false;
	
	private MainActivity mContext;
	public AndroidBillingHelper inAppHelper;
	
	public AndroidPlatformUtils(MainActivity pCtx) {
		 mContext = pCtx;
	}
	
	public boolean hasInternetConnection() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo gives null when no network is active, so the null check must come
	    // first; the result is true only for a connected active network.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public boolean hasWifiConnection() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	public String getPhoneId() {
		String s = "";  
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
			// Any exception from the lookup, including a missing permission, leaves the empty
			// string as the result.
			s = tm.getDeviceId();
		} catch (Exception ex) {
			s="";
		}
		return s;
	}

	public boolean isServiceRunning() {
	    return false;
	}

	@Override
	public boolean isKeyboardHidden() {
		return false;
	}
	

	@Override
	public boolean isKeyEnterPressed () {
		return IS_KEY_ENTER_PRESSED;
	}

	@Override
	public void setKeyEnterPressed (boolean pVal) {
		IS_KEY_ENTER_PRESSED = pVal;
	}
	
	public boolean isKeyBackPressed () {
		return IS_PRE_IME_BACK_PRESSED;
	}
	
	public void init() {
		IS_KEY_ENTER_PRESSED = false;
		IS_PRE_IME_BACK_PRESSED = false;
	}

	@Override
	public int getVersionCode() {
		int versionCode = 0;
		try {
			// If the package name is not found, the catch leaves versionCode at 0.
			versionCode = mContext.getPackageManager ().getPackageInfo (mContext.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (NameNotFoundException e) {
			
		}
		
		return versionCode;
	}

	@Override
	public String getModel() {
		return android.os.Build.MODEL;
	}

	@Override
	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public boolean isSamsungDevice() {
		// The manufacturer is lower-cased so the substring test ignores case.
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		if (manufacturer.toLowerCase().contains("samsung")) {
			return true;
		}
		return false;
	}
	

	@Override
	public boolean isTablet () {
		// Only the large and xlarge size classes count; normal and small screens give false.
		return (isXLarge(mContext) || isLarge(mContext));
	}
	
	@Override
	public int getAndroidSDKNumber() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	@Override
	public boolean isFroyo () {
		// True only on API level 8 exactly, not on later levels.
		return Build.VERSION.SDK_INT == 8;
	}
	
	public boolean isXLarge (Context pCtx) {
		// Masking screenLayout keeps only the size bits, so the other layout flags in that field
		// can't change the comparison.
		return (pCtx.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK)
		        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	public boolean isLarge (Context pCtx) {
		return (pCtx.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK)
		        == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	public boolean isBillingSupported () {
		return true;
	}

	@Override
	public void setInAppCallback(Callback<Object> pCallback) {
		if (inAppHelper != null) {
			inAppHelper.inAppCallback = pCallback;
		}
	}

	@Override
	public void requestPurchase() throws Exception {
		if (inAppHelper == null) {
			throw new Exception();
		} else {
			// doInApp is posted to the activity's UI thread, so requestPurchase returns before the
			// purchase flow starts.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					inAppHelper.doInApp();
				}
			});
		}
	}

	@Override
	public void log(String s) {
	}

	@Override
	public void exitGame() {
		if (inAppHelper != null) {
			// The billing helper is stopped before the libGDX exit request and the process kill,
			// because nothing runs after killProcess.
			inAppHelper.stop();
		}
		
		Gdx.app.exit();
		Process.killProcess(Process.myPid() );
	}

	@Override
	public String getCarrierName() {
		TelephonyManager mTeleManager = (TelephonyManager) 	mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = mTeleManager.getSimOperatorName();
		
		return carrier;
	}

	@Override
	public boolean isCarrierPersonal() {
		// The literal comes first, so a null operator name gives false instead of throwing.
		return "Personal".equals(getCarrierName());
	}

	@Override
	public void trackPageView(String page) {
		AnalyticsTracker.getInstance(mContext).trackPageView(page);
	}

	@Override
	public void trackEvent(String category, String action, String label) {
		AnalyticsTracker.getInstance(mContext).trackEvent(category, action, label);
		
	}

	@Override
	public boolean isBigPhoneScreen() {
         // Either dimension over 900 pixels is enough: 720x1280 gives true, 480x800 gives false.
         return (mContext.getResources().getDisplayMetrics().widthPixels > 900 || mContext.getResources().getDisplayMetrics().heightPixels > 900);
	}

    @Override
    public void showInputModal(String title, String butPos, String butNeg, String defaultText, Callback<Object> posCallback,
                               Callback<Object> negCallback) {

    }

	@Override
	public byte[] getRemoteData(String sUrl) {
		Bitmap myBitmap = null;
		ByteArrayOutputStream baos = null;
		byte[] b = null;
		InputStream in = null;
		
		try {
			
			URL myFileUrl = new URL (sUrl);
			in = (InputStream)myFileUrl.getContent();
			// The content is decoded as a Drawable and cast to BitmapDrawable, then re-encoded as
			// PNG. Any failure, including a cast error for another drawable type, is logged and
			// returns null. Each cleanup call sits in its own catch, so a variable still null
			// after an early failure can't throw out of finally.
			Drawable profile_image = Drawable.createFromStream(in, "src");
			myBitmap = ((BitmapDrawable)profile_image).getBitmap();
			baos = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			b = baos.toByteArray(); 
			
		} catch (Exception e) {
			LogUtil.e(e);
			
			b = null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {}
			try {
				myBitmap.recycle();
				baos.close();
			} catch (Exception e) {}
		}
		
		return b;
	}
	
	@Override
	public void getRemotePixmap(final String sUrl, final Callback<Pixmap> callback) {
		Thread t = new Thread () {
			public void run () {
				// Sets Android background priority, and the caller also sets the lowest Java
				// priority, so downloads yield to rendering.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Bitmap bitmap = null;
				Pixmap p = null;
				ByteArrayOutputStream outStream = null;
				try{
			        URL url = new URL(sUrl);
			        	
			        // Follows a single redirect by hand before reading the image
			        HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
			        ucon.setInstanceFollowRedirects(false);
			        ucon.addRequestProperty("User-Agent", "Mozilla");
			        // The target comes from the first response's Location header; if it is absent,
			        // new URL(null) throws and the callback receives null.
			        URL secondURL = new URL(ucon.getHeaderField("Location"));
			        HttpURLConnection secondConnection = (HttpURLConnection)secondURL.openConnection();
			        secondConnection.setInstanceFollowRedirects(false);
			        
			        secondConnection.addRequestProperty("User-Agent", "Mozilla");

			        bitmap = BitmapFactory.decodeStream((InputStream)secondConnection.getContent());

			        // The starting buffer assumes 2 bytes per pixel: 100x100 gives 20000, and each
			        // failed compress raises it by half, 20000 to 30000.
			        int size = bitmap.getWidth() * bitmap.getHeight() * 2;
			        boolean fits = false;
			        byte[] img;
			        while (!fits) {
			            outStream = new ByteArrayOutputStream(size);
			            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream)) {
			                img = outStream.toByteArray();
			                fits = true;
			                // Pixmap decodes the PNG bytes; the callback runs on this background
			                // thread, not the render thread.
			                p = new Pixmap(img,0,img.length);
			                callback.onCallback(p);
			                break;
			            } else {
			                size = size * 3 / 2;
			            }
			        }
				} catch (Exception e) {
					callback.onCallback(null);
				} finally {
					try {
						bitmap.recycle();
						outStream.close();
					} catch (Exception e) {}
				}
			}
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public String encodeToSHA1(String text) {
		String saltySHA1Hash = null;
		
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
		    crypt.reset();
		    crypt.update(text.getBytes("UTF-8"));
		    // The digest is turned to hex by Tools.convertToHex; a null text or any other
		    // exception is logged and gives null.
		    saltySHA1Hash = Tools.convertToHex(crypt.digest());
		} catch (Exception e) {
			saltySHA1Hash = null;
			LogUtil.e(e);
		}
		
		return saltySHA1Hash;
	}

	@Override
	public String decrypt(String value) {
		return null;
	}

	@Override
	public String encrypt(String value) {
		return null;
	}

	@Override
	public void updateDebugButton() {
	}
	
	@Override
	public void showFullAds() {
	}
	
	@Override
	public String parseDoubleAsString(double value) {
		LogUtil.i("Value double: " + value);
		
		// Truncates toward zero to three decimals with at least one integer digit: 1.23456 gives
		// "1.234" and -1.2349 gives "-1.234"; the decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#0.000");
		df.setRoundingMode(RoundingMode.DOWN);
		
		return df.format(value);
	}
	
	@Override
	public boolean isFacebookAppInstalled() {
		PackageManager packageManager = mContext.getPackageManager();
		boolean app_installed = false;

		try {
			// Only whether the lookup throws matters; the returned package info is discarded.
			packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		
		return app_installed;
	}

	@Override
	public void restorePurchase() throws Exception {
		// Restoring uses the same purchase flow, so it throws in the same case, when inAppHelper
		// is null.
		requestPurchase();
	}

	@Override
	public void getSingleRemotePixmap(final String url, final Callback<Pixmap> callback) {
		Thread t = new Thread () {
			public void run () {
				Bitmap bitmap = null;
				Pixmap p = null;
				ByteArrayOutputStream outStream = null;
				try{
			        URL u = new URL (url);
			        // Same flow as getRemotePixmap, but it opens the URL directly with default
			        // redirect handling, sends no custom header and keeps normal thread priority.
			        bitmap = BitmapFactory.decodeStream(u.openStream());
			        int size = bitmap.getWidth() * bitmap.getHeight() * 2;
			        boolean fits = false;
			        byte[] img;
			        while (!fits) {
			            outStream = new ByteArrayOutputStream(size);
			            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream)) {
			                img = outStream.toByteArray();
			                fits = true;
			                p = new Pixmap(img,0,img.length);
			                callback.onCallback(p);
			                break;
			            } else {
			                size = size * 3 / 2;
			            }
			        }
				} catch (Exception e) {
					callback.onCallback(null);
				} finally {
					try {
						bitmap.recycle();
						outStream.close();
					} catch (Exception e) {}
				}
			}
		};
	
		t.start();
	}
	
}
