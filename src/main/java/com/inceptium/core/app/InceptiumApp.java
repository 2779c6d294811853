package com.inceptium.core.app;

import com.inceptium.core.INObject;
import com.inceptium.core.task.INTask;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.gui.menu.INDock;
import com.inceptium.gui.menu.INMenu_Factory;

/**
 * An app of the platform, loaded into a web session by /loadapp.
 */
public abstract class InceptiumApp extends INObject {

    public abstract void load(INTask task, INWebSession web_session);

    public abstract void close(INTask task);

    public abstract INDock getWebIncDock(INWebSession web_session);

    public abstract INDock getMobileIncDock(INWebSession web_session);

    public abstract INMenu_Factory getWebIncMenuFactory();

    /**
     * prepares the app for the session, before loadApp
     */
    public void init(INTask task, INWebSession web_session) {
    }

    /**
     * loadApp and closeApp only forward to load and close. Subclasses put their work in load and
     * close.
     */
    public void loadApp(INTask task, INWebSession web_session) {
        load(task, web_session);
    }

    /**
     * @return true: /loadapp loads the app again when the session has it already
     */
    public boolean isForceLoadApp() {
        return false;
    }

    /**
     * Runs close with the task given.
     */
    public void closeApp(INTask task) {
        close(task);
    }

    /**
     * @return the notifications of the app for the user of the session
     */
    public int getNumberOfNotification(INWebSession web_session) {
        // Apps without notifications keep the default 0.
        return 0;
    }
}
