/*
 * Static holder that the server's parts reach without passing references around. The containers,
 * session controller, auth and token objects are created when the class loads. The logs, mail
 * spooler and server info stay null until IncServer.main sets them, so they must not be used
 * before startup has filled them.
 */
package com.inceptium.bridge;

import com.inceptium.bridge.srvrequest.INContainerServerRequest;
import com.inceptium.bridge.webtask.INContainerWebTask;
import com.inceptium.core.app.INContainerInceptiumAppClass;
import com.inceptium.core.classloaderapi.INContainerINBaseRecordClass;
import com.inceptium.core.mail.INControllerMailSpooler;
import com.inceptium.core.security.INConvalidAuth;
import com.inceptium.core.security.INTokenContainer;
import com.inceptium.core.websession.INControllerWebSession;
import com.inceptium.util.log.INControllerFactoryLog;
import com.inceptium.util.log.INFactoryLog;

/**
 * The hub of the server: the controllers and containers that every part reaches. Filled by IncServer at start.
 */
public class INBridge {

    /**
     * Null until main assigns it; main's later steps log through it.
     */
    public static INFactoryLog factoryLog;
    public static INControllerFactoryLog controllerFactoryLog;
    public static INControllerWebSession controllerWebSession = new INControllerWebSession();
    public static INContainerServerRequest containerINServerRequest = new INContainerServerRequest();
    public static INContainerWebTask containerINWebTask = new INContainerWebTask();
    /**
     * IncServer.registerApps fills this and the record container below; the database steps read
     * them afterwards.
     */
    public static INContainerInceptiumAppClass containerInceptiumAppClass = new INContainerInceptiumAppClass();
    public static INContainerINBaseRecordClass containerINBaseRecordClass = new INContainerINBaseRecordClass();
    public static INControllerMailSpooler controllerMailSpooler;
    public static INConvalidAuth convalidAuth = new INConvalidAuth();
    public static INTokenContainer tokenContainer = new INTokenContainer();
    public static INInfoServer infoServer;
    /**
     * Default paths, replaced by main with the homeUserPath and volatileMessagePath settings.
     */
    public static String dataStoragePath = "./datastorage";
    public static String volatileMessagePath = "./volatileMessage";
}
