package com.inceptium.gui.menu;

/**
 * The menu of an app on the web client.
 */
public class INMenu_Factory {
}
