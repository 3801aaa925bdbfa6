/*
 * Singleton enum that loads the "messages" bundle when the enum is first loaded, picking German,
 * French or US English from the JVM default language and making that the default locale; getString
 * looks keys up in the current bundle.
 */
package com.prirelor.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public enum ResourceManager  {

	INSTANCE;

	private ResourceBundle resourceBundle;
	private Locale locale;
	private final String resourceName = "messages";
	
	ResourceManager() {
		Locale defloc = Locale.getDefault();
		
		switch (defloc.getLanguage()) {
		case "de": 
			locale = new Locale("de", "DE");
			resourceBundle = ResourceBundle.getBundle(resourceName, locale);
			Locale.setDefault(locale);
			break;
		case "fr": 
			locale = new Locale("fr", "FR");
			resourceBundle = ResourceBundle.getBundle(resourceName, locale);
			Locale.setDefault(locale);
			break;
		case "en": 
		// Any language other than de or fr, including en, falls back to en_US.
		default:
			locale = new Locale("en", "US");
			resourceBundle = ResourceBundle.getBundle(resourceName, locale);
			Locale.setDefault(locale);
			break;
		}
	}

	/**
	 * Loads the bundle for exactly the given locale and makes it the JVM default; unlike the
	 * constructor, it does not map the language to a fixed country.
	 */
	public void changeResource(Locale locale) {
		resourceBundle = ResourceBundle.getBundle(resourceName, locale);
		setLocale(locale);
	}

	public String getString(String key) {
		return resourceBundle.getString(key);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
		Locale.setDefault(this.locale);
	}

}
