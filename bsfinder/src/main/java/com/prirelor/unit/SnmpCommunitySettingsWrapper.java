package com.prirelor.unit;

import com.prirelor.utils.Constants;

import java.util.prefs.Preferences;

//***
//* The three global SNMP community strings of SnmpCommunitySetup, kept in the
//* preferences node 'settings': read community, write community and community.
//***
public class SnmpCommunitySettingsWrapper {

	/**
	 * Node path is KEY_ROOT + "/settings", i.e. "/bs_finder/settings" under the user root, shared
	 * with the other settings keys.
	 */
	private Preferences prefs = Preferences.userRoot().node(Constants.KEY_ROOT + "/" + Constants.KEY_SETTINGS);

	public String getCommunity1() {
		return prefs.get(Constants.KEY_SNMP_RDCOMM, Constants.DEF_RDCOMMUNITY);
	}

	/**
	 * Preferences.put rejects a null value, so callers must pass a string.
	 */
	public void setCommunity1(String community) {
		prefs.put(Constants.KEY_SNMP_RDCOMM, community);
	}

	public String getCommunity2() {
		return prefs.get(Constants.KEY_SNMP_WRCOMM, Constants.DEF_WRCOMMUNITY);
	}

	public void setCommunity2(String community) {
		prefs.put(Constants.KEY_SNMP_WRCOMM, community);
	}

	/**
	 * With no stored value this falls back to the read community default, like getCommunity1.
	 */
	public String getCommunity3() {
		return prefs.get(Constants.KEY_SNMP_COMM, Constants.DEF_RDCOMMUNITY);
	}

	public void setCommunity3(String community) {
		prefs.put(Constants.KEY_SNMP_COMM, community);
	}
}
