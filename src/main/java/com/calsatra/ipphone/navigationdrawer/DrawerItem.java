package com.calsatra.ipphone.navigationdrawer;

/**
 * One row of the navigation drawer: the account header (spinner), a section title, or an entry
 * with a name and an icon.
 */
public class DrawerItem {

	String ItemName;
	int imgResID;
	String title;
	boolean isSpinner;
	public boolean isAuth;

	/**
	 * Account header row. Rows from the other constructors have isSpinner false, and each leaves
	 * the other kind's text null.
	 */
	public DrawerItem(boolean isSpinner, boolean isAuth) {
		this.isSpinner = isSpinner;
		this.isAuth = isAuth;
	}

	public DrawerItem(String title) {
		this.title = title;
	}

	public DrawerItem(String itemName, int imgResID) {
		this.ItemName = itemName;
		this.imgResID = imgResID;
	}

	public String getItemName() {
		return ItemName;
	}

	public int getImgResID() {
		return imgResID;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSpinner() {
		return isSpinner;
	}
}
