/*
 * Holds a setting's name and sub-name, set in the constructor and read through two getters.
 */
package com.calsatra.ipphone.ui;

public class SettingsItem {

	String _itemName;
	String _itemSubName;

	public SettingsItem(String itemName, String itemSubName) {
		_itemName = itemName;
		_itemSubName = itemSubName;
	}

	public String getItemName() {
		return _itemName;
	}

	public String getItemSubName() {
		return _itemSubName;
	}
}
