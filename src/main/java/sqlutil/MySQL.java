package sqlutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens JDBC connections on a MySQL/MariaDB server.
 */
public class MySQL {

    /**
     * @param hostPort "host" or "host:port"
     * @return an open connection, or null when the server refuses it
     */
    public static Connection getNewConnection(String hostPort, String db, String user, String password) {
        try {
            // Without a port in hostPort, the driver's default port is used. On any SQLException
            // the error is logged and null is returned, so callers must check for it.
            return DriverManager.getConnection("jdbc:mariadb://" + hostPort + "/" + db + "?useUnicode=true&characterEncoding=UTF-8", user, password);
        } catch (SQLException ex) {
            Logger.getLogger(MySQL.class.getName()).log(Level.SEVERE, "connection to " + hostPort + "/" + db, ex);
            return null;
        }
    }
}
