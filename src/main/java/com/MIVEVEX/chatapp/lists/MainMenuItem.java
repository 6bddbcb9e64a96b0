package com.MIVEVEX.chatapp.lists;

/**
 * Mutable menu entry. A resource ID of -1 makes the adapter draw it as a section title.
 */
public class MainMenuItem {
	
	private final int resourceID;
	private String name;
	/**
	 * Null or empty makes the adapter show "..." in place of a count.
	 */
	private String badge;
	private String extraMessage;
	private int    alert = 0;
	private Position position;
	
	/**
	 * Items are matched by this value, and not every value appears in a menu list.
	 */
	public enum Position { MAIN, SWITCH, APP, PHONE, LISTS, HOT, VIEWEDME, IVIEWED, ME, SETTINGS, PROFILE, LOCATION, HARDLINE_EVENTS, SIGNOUT, PHOTOS, UNLOCKED, MYUNLOCKS, UNLOCK_REQUESTS, PHOTOMANAGER, HOTLISTME, OPTIONS, CREDITS_BALANCE, CREDITS_BUY, ONLINE };
	
	/**
	 * Leaves extraMessage null, so no extra line is shown unless it is set later.
	 */
	public MainMenuItem(Position position, String name, int resourceID) {
		this.name       = name;
		this.resourceID = resourceID;
		this.position   = position;
		this.extraMessage = null;
	}

	public MainMenuItem(Position position, String name, int resourceID, String extraMessage) {
		this.name       = name;
		this.resourceID = resourceID;
		this.position   = position;
		this.extraMessage = extraMessage;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	//set the menu option name
	public void setName(String name) {
		this.name = name;
	}

	//return the menu option name
	public String getName() {
		return name;
	}

	//return the menu option resource id
	public int getResourceID() {
		return resourceID;
	}

	//return the menu option position
	public Position getPosition() {
		return position;
	}
	
	//set the number of alerts to display
	public void setAlert(int alert) {
		this.alert = alert;
	}
	
	//return the number of alerts to display
	public int getAlert() {
		return alert;
	}

	public String getExtraMessage() {
		return extraMessage;
	}

	public void setExtraMessage(String extraMessage) {
		this.extraMessage = extraMessage;
	}
		
	
}
