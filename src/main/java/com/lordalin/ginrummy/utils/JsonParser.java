package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.lordalin.ginrummy.interfaces.IJsonParser;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes every public field by name, with no class tags. Whole numbers are written without a
 * decimal point. A new Json each call, as network callbacks run on other threads.
 */
public class JsonParser implements IJsonParser {

	private static Json json() {
		final Json json = new Json(OutputType.json);
		json.setTypeName(null);
		json.setUsePrototypes(false);
		json.setIgnoreUnknownFields(true);
		return json;
	}

	@Override
	public String parse(String raw) {
		return new JsonReader().parse(raw).toJson(OutputType.json);
	}

	/**
	 * Returns null for empty text.
	 */
	@Override
	public Profile parseProfileFromJson(String json) {
		return json().fromJson(Profile.class, json);
	}

	@Override
	public String parseProfile(Profile profile) {
		return json().toJson(profile);
	}

	@Override
	public String parseWebData(WebData webData) {
		return json().toJson(webData);
	}

	/**
	 * Absent and null members keep the WebData() defaults; objects and arrays come back as text.
	 */
	@Override
	public WebData parseWebDataFromJson(String json) {
		final WebData data = new WebData();
		for (JsonValue v = new JsonReader().parse(json).child; v != null; v = v.next) {
			if (v.isNull()) continue;
			final String s = toText(v);
			if ("type".equals(v.name)) data.type = s;
			else if ("value".equals(v.name)) data.value = s;
			else if ("data".equals(v.name)) data.data = s;
			else if ("extra".equals(v.name)) data.extra = s;
			else if ("from".equals(v.name)) data.from = s;
			else if ("player".equals(v.name)) data.player = s;
		}
		return data;
	}

	@Override
	public String getUpdateProfileJson(HashMap<String, Object> map) {
		final JsonValue v = new JsonValue(JsonValue.ValueType.object);
		for (Map.Entry<String, Object> e : map.entrySet()) {
			final Object o = e.getValue();
			v.addChild(e.getKey(), o instanceof Integer ? new JsonValue(((Integer) o).longValue()) : new JsonValue((Double) o));
		}
		return v.toJson(OutputType.json);
	}

	@Override
	public String getPendingJson(String email, String lang) {
		final JsonValue v = new JsonValue(JsonValue.ValueType.object);
		v.addChild("email", new JsonValue(email));
		v.addChild("lang", new JsonValue(lang));
		return v.toJson(OutputType.json);
	}

	@Override
	public String updateProfileField(String json, String key, String value) {
		final JsonValue v = new JsonReader().parse(json);
		v.remove(key);
		v.addChild(key, new JsonValue(value));
		return v.toJson(OutputType.json);
	}

	@Override
	public String convertString(String value) {
		return json().toJson(value);
	}

	/**
	 * One entry per element of a JSON array (a single object gives one entry); null stays null.
	 * Empty or unreadable text gives an empty list.
	 */
	@Override
	public List<String> getStringList(String json) {
		final List<String> list = new ArrayList<String>();
		try {
			final JsonValue root = new JsonReader().parse(json);
			if (root.isArray()) {
				for (JsonValue v = root.child; v != null; v = v.next) list.add(v.isNull() ? null : toText(v));
			} else if (root.isObject()) {
				list.add(toText(root));
			}
		} catch (Exception e) {
		}
		return list;
	}

	@Override
	public List<String> getStringArray(String json) {
		return getStringList(json);
	}

	private static String toText(JsonValue v) {
		return v.isValue() ? v.asString() : v.toJson(OutputType.json);
	}
}
