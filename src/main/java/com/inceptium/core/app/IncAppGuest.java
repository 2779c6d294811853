/*
 * Implements the guest app as a no-op: load and close do nothing, the docks and menu factory are
 * built with default constructors, and the ID is fixed.
 */
package com.inceptium.core.app;

import com.inceptium.core.task.INTask;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.gui.menu.INDock;
import com.inceptium.gui.menu.INMenu_Factory;

/**
 * The app of the guest user.
 */
public class IncAppGuest extends InceptiumApp {

    @Override
    public void load(INTask task, INWebSession web_session) {
    }

    @Override
    public void close(INTask task) {
    }

    @Override
    public INDock getWebIncDock(INWebSession web_session) {
        // A new dock on each call, so no two callers share one instance.
        return new INDock();
    }

    @Override
    public INDock getMobileIncDock(INWebSession web_session) {
        return new INDock();
    }

    @Override
    public INMenu_Factory getWebIncMenuFactory() {
        return new INMenu_Factory();
    }

    @Override
    public String getObjectID() {
        // The same ID for every guest instance; the description is always empty.
        return "INGuest";
    }

    @Override
    public String getObjectDescription() {
        return "";
    }
}
