package com.inceptium.gui.menu;

/**
 * The dock of an app: what a web or mobile client shows of it.
 */
public class INDock {
}
