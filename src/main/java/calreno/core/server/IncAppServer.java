/*
 * An InceptiumApp whose hooks are all empty: loading and closing do nothing, it supplies no web
 * dock, mobile dock or menu factory, and its description is empty.
 */
package calreno.core.server;

import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.task.INTask;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.gui.menu.INDock;
import com.inceptium.gui.menu.INMenu_Factory;

public class IncAppServer extends InceptiumApp {

    public IncAppServer() {
    }

    @Override
    public void load(INTask task, INWebSession web_session) {
    }

    public void close(INTask task) {
    }

    @Override
    public INDock getWebIncDock(INWebSession web_session) {
        return null;
    }

    public INMenu_Factory getWebIncMenuFactory() {
        return null;
    }

    @Override
    public INDock getMobileIncDock(INWebSession web_session) {
        return null;
    }

    public String getObjectID() {
        // This fixed ID is the only value that tells this app apart from the scheduler app.
        return ("INServer");
    }

    public String getObjectDescription() {
        return ("");
    }

}
