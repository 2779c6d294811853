/*
 * App with no behaviour of its own: load and close do nothing, and the dock and menu factory are
 * new empty instances. Its ID "INAdminSettings" is what addAppsToStore stores as the app name.
 * IncServer attaches the admin record classes to it.
 */
package com.coreadmin;

import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.task.INTask;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.gui.menu.INDock;
import com.inceptium.gui.menu.INMenu_Factory;

/**
 * The admin settings of an Inceptium ID (its local storage, its sync clients and masters).
 */
public class IncAppAdminSettings extends InceptiumApp {

    @Override
    public void load(INTask task, INWebSession web_session) {
    }

    @Override
    public void close(INTask task) {
    }

    @Override
    public INDock getWebIncDock(INWebSession web_session) {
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
        // Stored as appName in the WebInceptiumApp row.
        return "INAdminSettings";
    }

    @Override
    public String getObjectDescription() {
        return "";
    }
}
