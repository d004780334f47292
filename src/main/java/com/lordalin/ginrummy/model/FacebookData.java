/*
 * Pairs a user with an avatar image. Equality and hashing use only the profile's facebookId, so
 * hash collections keep one entry per id, and toString shows the profile name.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class FacebookData {

	public User user;
	public Image image;
	
	public FacebookData(User pUser, Image pImage) {
		this.user = pUser;
		this.image = pImage;
	}
	
	@Override
	public boolean equals(Object o){
		final FacebookData f = (FacebookData)o;
        return this.user.profile.facebookId.equals(f.user.profile.facebookId);
    }
	
	@Override
	public int hashCode() {
		return this.user.profile.facebookId.hashCode();
	}
	
	@Override
	public String toString(){
		return user.profile.name;
	}
	
}
