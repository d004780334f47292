/*
 * Holds a login profile. The no-argument constructor starts logged out with an empty id, MALE
 * gender and a null name and email, while the full constructor leaves login false.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.enums.Gender;

public class LoginInfo {

	public String facebookId;
	public String name;
	public String emailId;
	public Gender gender;
	public boolean login;
	
	public LoginInfo(){
		this.facebookId = "";
		this.gender = Gender.MALE;
		this.login = false;
	}
	
	public LoginInfo(String pFacebookId, String pName, Gender pGender, String pEmailId){
		this.facebookId = pFacebookId;
		this.name = pName;
		this.gender = pGender;
		this.emailId = pEmailId;
	}

	@Override
	public String toString() {
		return "Name: " + name;
	}
}
