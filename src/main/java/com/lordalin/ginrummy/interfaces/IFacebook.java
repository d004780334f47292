/*
 * Facebook session and social calls: open, restore or log in to a session, then load friends, send
 * app requests or publish. Results come back through Callback objects.
 */
package com.lordalin.ginrummy.interfaces;

import com.lordalin.ginrummy.utils.Callback;

public interface IFacebook {
	
	/**
	 * Session states, held as Integer objects rather than int.
	 */
	public static final Integer LOGGED_IN = 1;
	public static final Integer LOGGED_OUT = 2; 
	public static final Integer ERROR = 3;
		
	public boolean isSessionValid();
	
	public void openSession();
	
	public void doLogin(String permissions);
	
	public void loadFriends(Callback<Object> callback);

	public boolean isAvailable();

	public void setCallback(Callback<Object> callback);

	public void logout();

	public void restore();

	public void login();

	public void silentLogin();

	public void requestAccessToken(Callback<Object> callback);

	public void loadInvitableFriends(Callback<Object> callback);

	public void setRequestCallback(Callback<Object> callback);

	public void sendAppRequest(String facebookId);

	/**
	 * Overload that takes a full name and a game id instead of a Facebook id.
	 */
	public void sendAppRequest(String nombreCompleto, String gameId);

	public void publishOnWall();

}
