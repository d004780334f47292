/*
 * A string-only message record that converts to and from JSON through the app's JSON parser. Both
 * constructors set from and player to empty strings; extra is never set and starts null.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;

public class WebData
{
	public String type, data, value, extra, from, player;
	public WebData()
	{
		type = "";
		value = "";
		data = "";
		from = "";
		player = "";
	}
	public WebData(String pType, String pValue, String pData)
	{
		type = pType;
		value = pValue;
		data = pData;
		from = "";
		player = "";
	}
	/**
	 * Logs any parse exception and returns null rather than throwing.
	 */
	public static WebData toWebData(String pJson)
	{
		WebData data = null;
		try
		{
			data = ScreenManager.getJsonParser().parseWebDataFromJson(pJson);
		}
		catch (Exception e)
		{
			LogUtil.e(e);
		}
		return data;
	}
	
	public String getJson() {
		return ScreenManager.getJsonParser().parseWebData(this);
	}
	/**
	 * Prints the record as its JSON form.
	 */
	@Override
	public String toString() {
		return getJson();
	}
}
