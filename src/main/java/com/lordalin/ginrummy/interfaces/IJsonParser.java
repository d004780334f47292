/*
 * JSON conversion for Profile and WebData in both directions, plus helpers that build update or
 * pending payloads and pull string lists.
 */
package com.lordalin.ginrummy.interfaces;

import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;

import java.util.HashMap;
import java.util.List;

public interface IJsonParser {

	String parse(String raw);

	Profile parseProfileFromJson(String json);

	String parseProfile(Profile profile);

	String parseWebData(WebData webData);

	WebData parseWebDataFromJson(String json);

	String getUpdateProfileJson(HashMap<String, Object> map);

	String getPendingJson(String email, String lang);

	/**
	 * Takes existing JSON, sets one key to a string value, and returns the new JSON text.
	 */
	String updateProfileField(String json, String key, String value);

	String convertString(String value);

	List<String> getStringList(String json);

	List<String> getStringArray(String json);
}
