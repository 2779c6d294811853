/*
 * Registers a remote sync client for the session's database over HTTP. On request, it also queues
 * a background job that marks every record for that client. handle builds an executeCommand for
 * each request, and its handleInternal checks authorization and the caller's admin profile. It
 * then calls addNewRemoteClient to insert, update or delete the INSyncRemoteClient row and, when
 * fullbackup is 1, startFullSync to schedule the marking task. The reply text reports the outcome,
 * and IncServer's shared connection counter is decremented once handling returns.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classloaderapi.INClassDef;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.INBaseRecord;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.sync.INSyncRemoteClient;
import com.inceptium.util.INClassUtility;
import com.inceptium.util.log.INFactoryLog;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class HttpCommand_RemoteSync implements HttpAsyncRequestHandler<HttpRequest>{

    private AtomicInteger voltechiamate=new AtomicInteger();
    
    /**
     * Only logs that the handler class was loaded; the handler keeps no per-request state of its
     * own.
     */
    public HttpCommand_RemoteSync() {
        INBridge.factoryLog.log(""+this.getClass().getName()+" -> loaded");
    }
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest request,
            final HttpContext context) throws HttpException, IOException {
        // Buffers the whole request before handle runs; the command below reads only the query
        // part of the URI, not the body.
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {
       // A fresh executeCommand per request keeps the session fields set up by the base class
       // separate between requests. The counter is decremented after it returns, including the
       // early return taken when the caller is not authorized.
       new executeCommand().handleInternal(request, context, hae);
       IncServer.currentConnectionNum.decrementAndGet();
    }

    private class executeCommand extends executeCommandBase{
        @Override
    public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {
        super.handleInternal(request, context, hae);
            // When the base check fails, this method returns before reading parameters or
            // submitting any response of its own.
            if(!isAutorizzed())
              return;

            HttpResponse response = hae.getResponse();
        HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        // Methods other than GET, HEAD and POST are only logged as SEVERE. The exception is caught
        // on the spot, so handling goes on as for any other method.
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(HttpCommand_RemoteSync.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
        
        cpreq.getParamValue("user");
        cpreq.getParamValue("session");
        String clientcode=cpreq.getParamValue("clientcode");
        String removesynjc=cpreq.getParamValue("removesync");
        // fullbackup is read with the no-null getter so equalsIgnoreCase can be called on it
        // below. clientcode and removesync stay null when absent, and those nulls are checked
        // further down.
        String fullbackup=cpreq.getNoNullParamValue("fullbackup");

        NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
        
        response.setStatusCode(HttpStatus.SC_OK);
        // Placeholder body; with a live session every branch below replaces it before it is set on
        // the response.
        NStringEntity rest=new NStringEntity("Session not exists");
        
        if(this.wsession!=null)
        {
            if(clientcode!=null)
            {
                if(wsession.getCurrentWebUser().getUser_profile().equalsIgnoreCase("admins"))//only administrator users are authorized to create a sync process
                {
                 // Only the value 1, in any case, asks for a full sync. addNewRemoteClient runs
                 // first with fullBackup true, and only then does startFullSync queue the marking
                 // task.
                 if(fullbackup.equalsIgnoreCase("1"))
                 {
                   rest=addNewRemoteClient(clientcode, wsession.getCnn_sql(),removesynjc,true);//add the client to sync
                   startFullSync(wsession,clientcode);//mark all records for a full sync of the client
                 }
                 else
                     rest=addNewRemoteClient(clientcode, wsession.getCnn_sql(),removesynjc,false);//add the client to sync
                }
                else
                    rest=new NStringEntity("only admins users can sync with the server");
            }
            else
                    rest=new NStringEntity("clientcode syntax error");
            
            response.setEntity(rest);
        }
        else{
                // Without a session the reply is 401 with a JSON content type, unlike the default
                // text entities built above.
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                rest=new NStringEntity("UNAUTHORIZED",ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
        }
        // Submitted on every path that gets past the authorization check, including the
        // unsupported-method case.
        hae.submitResponse(new BasicAsyncResponseProducer(response));
        INBridge.factoryLog.log("REMOTE SYNC REGISTRATION "+conn+" - "+response.toString());
    }
    }
    
    /**
     * Synchronized on this handler instance, so the running-task check and the creation of a new
     * task cannot interleave between two requests going through it.
     */
    private synchronized void startFullSync(final INWebSession session,final String clientcode)
    {
        // The inceptium ID is taken from the session now and captured by the task, so the task's
        // database is chosen by the ID the requesting session had.
        final WebInceptiumID incID=session.getInceptiumID();
        
        // Tasks are found by name, e.g. client code C7 gives sync_FullBackup_C7. An existing task
        // blocks a new one until its status is TASK_END.
        INTask taskprocess=INBridge.containerINWebTask.getTaskFromName("sync_FullBackup"+"_"+clientcode);
        if(taskprocess!=null && taskprocess.getCurrentStatus()!=INTASK_STATUS.TASK_END)//a full sync for this client is already running
              return;  
        
        INTaskInterface taskin=new INTaskInterface() {
            @Override
            public void Run(INTask task)
            {
                 task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);
                 // The task opens its own connection on the database named inc_ plus the ID and
                 // closes it after all apps are processed, instead of using the request's session
                 // connection.
                 Connection sync_cnn=InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_"+incID.getInceptiumID(),false,false);
                 INFactoryLog log=INBridge.controllerFactoryLog.getNewFactoryLog(60L, "Sync_Full_Backup_"+incID.getInceptiumID(), "Sync_Full_Backup_"+incID.getInceptiumID());
                 log.setCnnfactory(sync_cnn);
                    List<WebInceptiumApp> listaapp=incID._getAppsOfInceptiumID();
                    int prog=0;int progmax=listaapp.size();
                    for(WebInceptiumApp app:listaapp)
                    {
                        // Progress is set before each app is processed, so with 3 apps it reports
                        // 0/3, 1/3 and 2/3; completion shows only through TASK_END.
                        task.setProgressValue(prog, progmax);
                        List<INClassDef> listaclassi=INBridge.containerINBaseRecordClass.getClasses(INBridge.containerInceptiumAppClass.getAppFromCanonicalName(app.getCanonicalName()));
                        for(INClassDef singleclass:listaclassi)
                        {
                            log.log("Full Backup Table ->"+singleclass.getClassInContainer().getSimpleName());
                            Class tableClass=singleclass.getClassInContainer();                       
                            if(INClassUtility.getNewInstance().findClass(tableClass,INBaseRecord.class))//only tables of INBaseRecord classes are synced
                            {
                            INFactoryRecords fac=INFactoryRecords.getNewIstance(sync_cnn);
                            fac.loadFactoryResultSet("", "", "",tableClass);
                            
                            // Records are read one at a time until nextINAbstractRecord returns
                            // null, and the result set is closed before the next table.
                            INBaseRecord momrec=fac.nextINAbstractRecord();
                                while(momrec!=null)
                                {
                                    try {//mark every record of the table for sync
                                        momrec.markForSync(clientcode);
                                    } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                                        // A reflection failure on one record is logged and the
                                        // loop moves on to the next record, so one failing row
                                        // does not stop the table.
                                        Logger.getLogger(HttpCommand_RemoteSync.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    momrec=fac.nextINAbstractRecord();
                                }
                            fac.closeResultSet();
                            }
                        }
                        prog++;
                    }
                try {
                    sync_cnn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_RemoteSync.class.getName()).log(Level.SEVERE, null, ex);
                }
               log.close();
               // Setting TASK_END last is what lets startFullSync accept a new full sync for this
               // client code.
               task.setCurrentStatus(INTASK_STATUS.TASK_END);
            }
            @Override
            public int getMaxTimeToRunInSecond(){return 3*60;}
        };
        // Registered under the requesting session's ID and the same name looked up above, then
        // started.
        INTask task=INBridge.containerINWebTask.getNewTask(session.getID_Session(),taskin,"sync_FullBackup"+"_"+clientcode);
        task.start();
    }
    
    /**
     * Returns the reply text for the client code after inserting a new client row, deleting it, or
     * updating its full-backup flag, all through the given connection.
     */
    private NStringEntity addNewRemoteClient(String clientCode,Connection cnn,String removesynjc,boolean fullbackup) throws UnsupportedEncodingException
    {
        NStringEntity rest=new NStringEntity("Client not added");
        // Looks the client up by its clientCode column; null means no row exists for that code.
        INSyncRemoteClient remote=(INSyncRemoteClient)INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, INSyncRemoteClient.class, "clientCode", clientCode);
         
                 // For an unknown code removesync is not consulted, so the row is added whatever
                 // its value.
                 if(remote==null)
                 {
                   INSyncRemoteClient re=new INSyncRemoteClient();
                 
                   re.setSql_connection(cnn);
                   re.setFullBackup(fullbackup);
                   re.setClientCode(clientCode);
                   
                   re.addToDB();
                   rest=new NStringEntity("Client Adedd");
                 }
                 else
                 {
                     if(removesynjc!=null)//removal parameter given
                     {
                         // Only the text true, in any case, deletes. Any other non-null value
                         // leaves the row and its fullBackup flag unchanged: removesync=no with
                         // fullbackup=1 keeps the old flag while the caller still starts the
                         // full-sync task.
                         if(removesynjc.equalsIgnoreCase("true"))//delete the record
                         {
                          remote.deleteRecordDefinitive();
                          rest=new NStringEntity("Client Deleted");
                         }
                         else
                         rest=new NStringEntity("Client already existing");
                     }
                     else
                     {
                         // With no removal parameter, the stored flag is overwritten by this
                         // request's value, so fullbackup=0 clears a flag set earlier.
                         remote.setFullBackup(fullbackup);
                         remote.updateCurrentIDToDB(true);
                         rest=new NStringEntity("Client already existing");
                     }
                 }
         return rest;
    }
}
