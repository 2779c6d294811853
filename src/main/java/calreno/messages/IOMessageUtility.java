/*
 * Deletes message rows from the webmessage table together with the attachment files they own, or,
 * in preview mode, only logs and measures what would go. Each public remove method picks rows by
 * one rule: both sides marked DELETED, sent or received by a user whose statusIO is DELETED, or
 * created within a range. Each one resets the byte total, runs the shared row loop in
 * removeMessage, logs the total and closes the log controller that the constructor started. For
 * each row, removeMessage decodes the attachment list and hands it to removeAttachemnts, which
 * resolves each file under the user home path. openLog separately opens a file with the desktop
 * application on Windows or Mac.
 */
package calreno.messages;

import com.inceptium.bridge.INBridge;
import com.inceptium.db.model.messagge.AttachedMessage;
import com.inceptium.util.INJSonUtility;
import com.inceptium.util.log.INLoggerControllerToFile;

import calreno.core.server.IncServer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

/**
 * This Class will scan all the messages&file and clean all the unused File.
 */
public class IOMessageUtility {

    /**
     * Log sink for every removal; the constructor starts it when non-null, and each public remove
     * method writes to it and closes it when done.
     */
    INLoggerControllerToFile controller_logs;
    /**
     * Running sum of the sizes of attachment files found, counted even in preview, so a preview
     * reports what a real run would free.
     */
    long total_byte_deleted=0;
    /**
     * The sql connection of the webmessageDB Table
     */
    Connection cnn;
    public IOMessageUtility(Connection cnn,INLoggerControllerToFile ctrl_logs){
        this.cnn=cnn;
        controller_logs=ctrl_logs;
        if(controller_logs!=null) controller_logs.start();
    }

    /**
     * With preview true, rows and files are listed and measured but nothing is deleted.
     */
    public void removeAllDeletedMessage(boolean preview){
         total_byte_deleted=0;
        removeMessage("select * FROM inceptium_cloud.webmessage where message_status_to='DELETED' and message_status_from ='DELETED' order by created desc",preview);
        controller_logs.log("total byte deleted: "+NumberFormat.getInstance(Locale.getDefault()).format(total_byte_deleted));
        controller_logs.close();        
    }

    /**
     * Each user with statusIO DELETED gets its own removeMessage pass, with the username bound to
     * both placeholders so both sent and received messages match; the byte total covers all these
     * users together.
     */
    public void removeAllDetetedUsers(boolean preview){
        total_byte_deleted=0;
        try {
            Statement st=cnn.createStatement();
            ResultSet rs=st.executeQuery("Select * from webUsers where statusIO='DELETED'");
            while(rs.next()){
                controller_logs.log("---------------------------DELETE USER-------------------------------------");
                controller_logs.log("Delete Users ID: "+rs.getString("id_webusers")+" "+rs.getString("user"));

                removeMessage("Select * from webmessage where msg_from=? or msg_to=?", preview, rs.getString("user"), rs.getString("user"));
            }
             rs.close();
             st.close();
            

        } catch (SQLException ex) {
            // An SQL failure ends the user loop early; the total gathered so far is still logged
            // below.
            Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, ex);
        }
        controller_logs.log("total byte deleted: "+NumberFormat.getInstance(Locale.getDefault()).format(total_byte_deleted));
        controller_logs.close();
        
       
    }

    public void removeMessageFromTo(long from,long to, boolean preview){
         total_byte_deleted=0;
        // The bounds are inclusive and compared with the numeric created column, e.g. from=100,
        // to=200 selects rows with created from 100 to 200.
        removeMessage("select * FROM inceptium_cloud.webmessage where created>="+from+" and created<="+to+" order by created desc",preview);
        controller_logs.log("total byte deleted: "+NumberFormat.getInstance(Locale.getDefault()).format(total_byte_deleted));
        controller_logs.close();

    }


    private void removeMessage(String sql, boolean preview, String... params){
        

        try {
            // A scroll-insensitive, updatable result set is needed so that deleteRow can remove
            // the current row while iterating; params fill the ? placeholders in order, starting
            // at index 1.
            PreparedStatement st = cnn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            for (int i = 0; i < params.length; i++) {
                st.setString(i + 1, params[i]);
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()){
                controller_logs.log("--------------------------------------------------------");
                controller_logs.log("Delete message ID: "+rs.getString("id_webMessage")+" From:  "+rs.getString("msg_from")+" To: "+rs.getString("msg_to"));
                // Only a row whose id_origin_webmessage is the empty string has its attachment
                // files removed; a null or non-empty origin skips the files, but the row itself is
                // still deleted.
                if("".equals(rs.getString("id_origin_webmessage"))){

                    if(rs.getString("attachments")!=null){
                        // The attachments column holds Base64 of JSON array text, decoded here
                        // with the platform default charset.
                        String att = new String(Base64.getDecoder().decode(rs.getString("attachments")));
                        removeAttachemnts(att,preview);


                    }
                }

                // The row is removed only after its files are handled.
                if(!preview) rs.deleteRow();

            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, ex);

        }

    }
    private void removeAttachemnts(String att, boolean preview){
        List<AttachedMessage> list_att = getNewAttachmentsList(att);
        for(AttachedMessage single_att: list_att){
            // The first "homes" in the remote name is stripped and the rest is resolved under the
            // home path, e.g. "homes/u1/a.pdf" becomes "/u1/a.pdf" beneath that directory.
            File file = new File(IncServer.preferences.getHomeUserPath(),single_att.getRemoteFileName().replaceFirst("homes", ""));
            
            if(file.exists() ){
                // The size is read before any delete, since length() of a removed file no longer
                // gives it.
                total_byte_deleted=total_byte_deleted+file.length();
                try {
                   
                if(!preview) file.delete();
                controller_logs.log("File Found -> "+single_att.getRemoteFileName());
                } catch (Exception e){
                    controller_logs.log(e.getMessage());
                    Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, e);

                }
            } else {
                controller_logs.log("File not Found -> "+single_att.getRemoteFileName());
            }
        }
    }
    private  List<AttachedMessage> getNewAttachmentsList(String attachments){
        List<AttachedMessage> list = new ArrayList<>();
        // An empty string yields an empty list; otherwise each JSON object is bound onto a new
        // AttachedMessage bean through a JsonConfig whose root class is AttachedMessage.
        if (!attachments.isEmpty()){
            JSONArray jattached = INJSonUtility.getNewInstance().getJSONArrayFromStringFiltering(attachments);
            JsonConfig cfg=new JsonConfig();
            cfg.setRootClass(AttachedMessage.class);
            for(Object oggeto: jattached){
                JSONObject jo=(JSONObject) oggeto;
                AttachedMessage att=new AttachedMessage();
                JSONObject.toBean(jo, att,cfg);                  
                list.add(att);                                     
            }
        } 
        return list;
    }

/**
* This method opens up a file to be viewed in a seperate window
* with the default platform specific application.
* 
* @param    file        File, The file to be opened.
*/
public void openLog(File file) {
    // On Windows the shell's default handler is invoked through rundll32, with the path quoted
    // inside one command string; on any OS other than Windows or Mac nothing happens.
    if(IncServer.osName.startsWith("Windows")) {
          try {
              String command = "rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + file.getAbsolutePath() + "\"";
              INBridge.factoryLog.log(command);
              Runtime.getRuntime().exec(command);
          } catch (IOException ex) {
              Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, ex);
          }
    }
    if (IncServer.osName.startsWith("Mac")) {
          try {

              ProcessBuilder pro = new ProcessBuilder("open", file.getAbsolutePath());
                  Process p = pro.start();
                  try {
                      // The Mac branch blocks until the open command exits.
                      p.waitFor();
                  } catch (InterruptedException ex1) {
                      Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, ex1);
                  }
              } catch (IOException ex) {
              Logger.getLogger(IOMessageUtility.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
  }

}
