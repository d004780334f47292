/*
 * Loads and switches UI languages and looks up strings by key, with optional format parameters.
 */
package com.lordalin.ginrummy.interfaces;

public interface ILanguagesManager {
	
	/**
	 * Code of the language named as default.
	 */
	String DEFAULT_LANGUAGE = "en";

	void init();

	boolean loadLanguage(String language);

	String getLanguage();

	boolean exists(String language);

	String getString(String key);

	String getLanguageName();

	boolean isPortuguese();

	String getString(String key, Object... params);

	void update();


}
