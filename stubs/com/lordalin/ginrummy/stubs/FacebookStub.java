package com.lordalin.ginrummy.stubs;

import com.lordalin.ginrummy.interfaces.IFacebook;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.utils.Callback;

import java.util.ArrayList;

/**
 * Stand-in for Facebook sign-in: not available, never a session, no friends; a login is answered with ERROR.
 */
public class FacebookStub implements IFacebook {

	private Callback<Object> callback;

	public boolean isSessionValid() {
		return false;
	}

	public void openSession() {
	}

	public void doLogin(String permissions) {
		login();
	}

	public void loadFriends(Callback<Object> callback) {
		callback.onCallback(new ArrayList<User>());
	}

	public boolean isAvailable() {
		return false;
	}

	public void setCallback(Callback<Object> callback) {
		this.callback = callback;
	}

	public void logout() {
	}

	public void restore() {
	}

	public void login() {
		if (callback != null) {
			callback.onCallback(IFacebook.ERROR);
		}
	}

	public void silentLogin() {
	}

	public void requestAccessToken(Callback<Object> callback) {
	}

	public void loadInvitableFriends(Callback<Object> callback) {
		callback.onCallback(new ArrayList<User>());
	}

	public void setRequestCallback(Callback<Object> callback) {
	}

	public void sendAppRequest(String facebookId) {
	}

	public void sendAppRequest(String nombreCompleto, String gameId) {
	}

	public void publishOnWall() {
	}
}
