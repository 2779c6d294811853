/*
 * Maps each subclass onto a database table by reflection. primaryKeyField and columnFields pick
 * the fields, insert and update build SQL with one placeholder per column in field order, and
 * loadFromResultSet reads a row back by matching column labels. The connection comes from
 * setSql_connection or the web session, and cnn() reopens it from the saved catalog name when it
 * has closed. After each successful insert or update, fireEvent calls markForSync, which writes
 * one INSyncOperationTransaction row per remote client unless events are disabled or the database
 * belongs to the server.
 */
package com.inceptium.db.model;

import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.sync.INSyncOperationTransaction;
import com.inceptium.db.model.sync.INSyncRemoteClient;
import com.inceptium.db.model.sync.INSyncRemoteMaster;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every model: a row of the table named as the class. The primary key is the field
 * id_&lt;SimpleName&gt; (long, auto increment); every other non-static, non-transient field is a column.
 */
public class INBaseRecord extends INAbstractRecordObject {

    /**
     * These three are ordinary fields and therefore columns, written by every insert and update of
     * every model.
     */
    private boolean record_deleted = false;
    private long time_created = 0;
    private long time_lastupdate = 0;

    private transient Connection sql_connection;
    private transient INWebSession web_Session;
    private transient boolean disableEvent = false;
    /**
     * The catalog of the last connection set here; cnn() uses it to reopen the same database and
     * fireEvent uses it to skip the server's databases. It stays "" until a connection is set.
     */
    private transient String dbName = "";

    public void setSql_connection(Connection sql_connection) {
        this.sql_connection = sql_connection;
        if (sql_connection != null) {
            try {
                // The catalog is read now because getCatalog on a connection that has since closed
                // throws SQLException.
                dbName = sql_connection.getCatalog();
            } catch (SQLException ex) {
                dbName = "";
            }
        }
    }

    public void setWeb_Session(INWebSession web_Session) {
        this.web_Session = web_Session;
        // The session's connection is taken only when none was set, so a connection set earlier
        // wins over the session's.
        if (sql_connection == null && web_Session != null) {
            setSql_connection(web_Session.getCnn_sql());
        }
    }

    public INWebSession getWeb_Session() {
        return web_Session;
    }

    public void _setDisableEvent(boolean disableEvent) {
        this.disableEvent = disableEvent;
    }

    public boolean _isDisableEvent() {
        return disableEvent;
    }

    public long getTime_lastupdate() {
        return time_lastupdate;
    }

    public static String tableName(Class cls) {
        return cls.getSimpleName();
    }

    public static Field primaryKeyField(Class cls) {
        for (Field field : INJSonUtility.getFields(cls)) {
            // The match ignores case: class INToken finds its key field id_INToken.
            if (field.getName().equalsIgnoreCase("id_" + cls.getSimpleName())) {
                field.setAccessible(true);
                return field;
            }
        }
        // This unchecked exception is not caught by insert or update, so a model without a key
        // field fails in the caller.
        throw new IllegalStateException("no primary key id_" + cls.getSimpleName());
    }

    /**
     * the columns of the class: every field but the primary key
     */
    public static List<Field> columnFields(Class cls) {
        List<Field> list = new ArrayList<>();
        for (Field field : INJSonUtility.getFields(cls)) {
            if (!field.getName().equalsIgnoreCase("id_" + cls.getSimpleName())) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    public long _getPrimaryKeyID() {
        try {
            // The cast to Number accepts both int and long keys.
            return ((Number) primaryKeyField(getClass()).get(this)).longValue();
        } catch (IllegalAccessException ex) {
            return 0;
        }
    }

    private void setPrimaryKeyID(long id) throws IllegalAccessException {
        Field pk = primaryKeyField(getClass());
        if (pk.getType() == int.class) {
            // Field.set refuses a Long for an int field, hence the narrowing; an id above
            // Integer.MAX_VALUE wraps.
            pk.set(this, (int) id);
        } else {
            pk.set(this, id);
        }
    }

    /**
     * the connection of the record; when it has been closed, a new one on the same database (closed by the
     * connection controller after a minute)
     */
    protected Connection cnn() throws SQLException {
        // The order is the record's own open connection first, then the session's, then a new one.
        if (sql_connection != null && !sql_connection.isClosed()) {
            return sql_connection;
        }
        // The session's connection is reused only when it points to the record's database. For
        // example, a record read from catalog "a" whose own connection has closed reuses a session
        // connection on "a" but opens a new one when the session is on "b".
        if (web_Session != null && web_Session.getCnn_sql() != null && !web_Session.getCnn_sql().isClosed()
                && (dbName.isEmpty() || dbName.equalsIgnoreCase(web_Session.getCnn_sql().getCatalog()))) {
            return web_Session.getCnn_sql();
        }
        if (dbName.isEmpty()) {
            // Without a known catalog there is no database to reopen, so any read or write fails
            // here.
            throw new SQLException("record " + getClass().getSimpleName() + " without connection");
        }
        // The new connection is kept in sql_connection, so later calls reuse it until it closes.
        sql_connection = dbName.equalsIgnoreCase(IncServer.preferences.getNameDB())
                ? InceptiumSQLUtil.getNewCnnOnIncServer(true, 60, false)
                : InceptiumSQLUtil.getNewCnnOnInceptimDB(dbName, true, 60, false);
        return sql_connection;
    }

    /**
     * fills the fields from the current row of rs
     */
    public void loadFromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Integer> columns = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Labels are lowercased so that fields match columns regardless of case; fields with
            // no matching column keep their current value.
            columns.put(meta.getColumnLabel(i).toLowerCase(), i);
        }
        for (Field field : INJSonUtility.getFields(getClass())) {
            Integer index = columns.get(field.getName().toLowerCase());
            if (index == null) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(this, fromSql(rs, index, field.getType()));
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                // A failure on one field is logged and the remaining fields are still loaded.
                Logger.getLogger(INBaseRecord.class.getName()).log(Level.WARNING, field.getName(), ex);
            }
        }
    }

    private static Object fromSql(ResultSet rs, int index, Class type) throws SQLException {
        if (type == String.class) {
            return rs.getString(index);
        } else if (type == int.class || type == Integer.class) {
            // getInt returns 0 for SQL NULL, so both int and Integer fields get 0 rather than
            // null; the same holds for the other number and boolean types below.
            return rs.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return rs.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return rs.getBoolean(index);
        } else if (type == double.class || type == Double.class) {
            return rs.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return rs.getFloat(index);
        } else if (type == byte.class || type == Byte.class) {
            return rs.getByte(index);
        } else if (type.isEnum()) {
            String value = rs.getString(index);
            // NULL or empty text gives null; a name that is not a constant makes valueOf throw
            // IllegalArgumentException, which loadFromResultSet logs.
            return value == null || value.isEmpty() ? null : Enum.valueOf(type, value);
        }
        // Any other type takes the driver's object as it is; a value that does not fit the field
        // is rejected by Field.set and logged.
        return rs.getObject(index);
    }

    private static Object toSql(Object value) {
        // Enums are written as text, the form that fromSql reads back through Enum.valueOf.
        return value instanceof Enum ? value.toString() : value;
    }

    public SQL_EXECUTE_STATUS addToDB() {
        return insert(0);
    }

    /**
     * adds the record with the given primary key (a record that comes from another server)
     */
    public SQL_EXECUTE_STATUS addToDB(long id) {
        return insert(id);
    }

    private SQL_EXECUTE_STATUS insert(long id) {
        long now = System.currentTimeMillis();
        // The creation time is set only once, so a record copied from another server keeps its own
        // creation time.
        if (time_created == 0) {
            time_created = now;
        }
        // Only an insert with an explicit id and events disabled, such as a sync copy, keeps the
        // update time it came with.
        if (id == 0 || !disableEvent) {
            time_lastupdate = now;
        }
        try {
            List<Field> fields = columnFields(getClass());
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            // With id 0 the key column is left out, so the database assigns it by auto increment.
            if (id != 0) {
                names.append(primaryKeyField(getClass()).getName()).append(',');
                marks.append("?,");
            }
            for (Field field : fields) {
                names.append('`').append(field.getName()).append("`,");
                marks.append("?,");
            }
            // This removes the trailing comma from both lists.
            names.setLength(names.length() - 1);
            marks.setLength(marks.length() - 1);
            PreparedStatement st = cnn().prepareStatement("INSERT INTO " + tableName(getClass()) + " (" + names + ") VALUES (" + marks + ")",
                    Statement.RETURN_GENERATED_KEYS);
            int index = 1;
            if (id != 0) {
                st.setLong(index++, id);
            }
            for (Field field : fields) {
                // Values are bound by walking the same field list that built the column names, so
                // names and placeholders stay aligned.
                st.setObject(index++, toSql(field.get(this)));
            }
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            if (id != 0) {
                setPrimaryKeyID(id);
            } else if (keys.next()) {
                setPrimaryKeyID(keys.getLong(1));
            }
            keys.close();
            st.close();
            // The event fires only after the row was written, never on failure.
            fireEvent("INSERT");
            return SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS;
        } catch (SQLException | IllegalAccessException ex) {
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, "INSERT " + getClass().getSimpleName(), ex);
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
    }

    /**
     * writes every column of the record on its row
     *
     * @param updateTime true: the record takes the current time as its last update
     */
    public SQL_EXECUTE_STATUS updateCurrentIDToDB(boolean updateTime) {
        // When updateTime is false or events are disabled, the stored update time is written back
        // unchanged.
        if (updateTime && !disableEvent) {
            time_lastupdate = System.currentTimeMillis();
        }
        try {
            List<Field> fields = columnFields(getClass());
            StringBuilder set = new StringBuilder();
            for (Field field : fields) {
                set.append('`').append(field.getName()).append("`=?,");
            }
            set.setLength(set.length() - 1);
            PreparedStatement st = cnn().prepareStatement("UPDATE " + tableName(getClass()) + " SET " + set + " WHERE "
                    + primaryKeyField(getClass()).getName() + "=?");
            int index = 1;
            for (Field field : fields) {
                st.setObject(index++, toSql(field.get(this)));
            }
            // The key fills the placeholder after the SET values: with 3 columns it is bound at
            // index 4.
            st.setLong(index, _getPrimaryKeyID());
            int rows = st.executeUpdate();
            st.close();
            if (rows == 0) {
                // No row matched the key (for example key 0 on a record never inserted), so no
                // event fires.
                return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
            }
            // A soft-deleted record reports DELETE; the sync itself reads the type from
            // record_deleted, not from this text.
            fireEvent(record_deleted ? "DELETE" : "UPDATE");
            return SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS;
        } catch (SQLException | IllegalAccessException ex) {
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, "UPDATE " + getClass().getSimpleName(), ex);
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
    }

    /**
     * marks the record as deleted; the row goes at the next compact of the database
     */
    public SQL_EXECUTE_STATUS deleteRecordSoft() {
        // The flag is set before the update, so both the row and any sync transaction carry the
        // deletion.
        record_deleted = true;
        return updateCurrentIDToDB(true);
    }

    public SQL_EXECUTE_STATUS deleteRecordDefinitive() {
        try {
            // No event fires here, so a definitive delete writes no sync transactions.
            PreparedStatement st = cnn().prepareStatement("DELETE FROM " + tableName(getClass()) + " WHERE "
                    + primaryKeyField(getClass()).getName() + "=?");
            st.setLong(1, _getPrimaryKeyID());
            st.executeUpdate();
            st.close();
            return SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS;
        } catch (SQLException ex) {
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, "DELETE " + getClass().getSimpleName(), ex);
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
    }

    public long _getLastInsertIDInConnection() {
        if (_getPrimaryKeyID() != 0) {
            // A record that already has a key returns it without querying.
            return _getPrimaryKeyID();
        }
        // LAST_INSERT_ID is per connection, so it gives the last auto-increment id inserted on the
        // connection returned by cnn(), whichever record that was.
        try (Statement st = cnn().createStatement(); ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()")) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException ex) {
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    /**
     * called after each write of the record: the record is marked for the remote clients of its database, unless
     * its events are disabled (a record written by the sync itself)
     */
    protected void fireEvent(String operation) {
        // the server and scheduler databases have no sync clients: no lookup on each of their writes
        if (disableEvent || dbName.equalsIgnoreCase(IncServer.preferences.getNameDB())
                || dbName.equalsIgnoreCase(IncServer.preferences.getNameDB() + "_scheduler")) {
            // For example, with a server database named S, both S and S_scheduler are skipped.
            return;
        }
        try {
            // Passing "" sends the record to every registered client.
            markForSync("");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, operation + " " + getClass().getSimpleName(), ex);
        }
    }

    /**
     * records the current state of the record for the remote client clientCode ("" = every client registered in
     * the database of the record): one INSyncOperationTransaction from MASTER to SLAVE with the Base64 JSON of the
     * record. The records of the sync itself (its clients, masters and transactions) are not marked.
     */
    public void markForSync(String clientCode) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (this instanceof INSyncOperationTransaction || this instanceof INSyncRemoteClient || this instanceof INSyncRemoteMaster) {
            // Sync records are skipped: tran.addToDB below calls fireEvent again, and this check
            // stops that from writing further transactions.
            return;
        }
        List<String> clients = new ArrayList<>();
        try {
            if (clientCode == null || clientCode.isEmpty()) {
                // a database without the sync tables (the server's) has no clients
                try (Statement st = cnn().createStatement();
                        ResultSet rs = st.executeQuery("SELECT clientCode FROM INSyncRemoteClient WHERE record_deleted=false")) {
                    // Only clients not marked deleted are collected.
                    while (rs.next()) {
                        clients.add(rs.getString(1));
                    }
                } catch (SQLException ex) {
                    return;
                }
            } else {
                clients.add(clientCode);
            }
            if (clients.isEmpty()) {
                return;
            }
            INJSonUtility json = INJSonUtility.getNewInstance();
            // The JSON is built and Base64-encoded once and reused for every client.
            String data = json.getBase64String(json.getJSONOjectTOStringFiltering(this));
            for (String client : clients) {
                INSyncOperationTransaction tran = new INSyncOperationTransaction();
                // The transaction uses the record's connection, so it is written to the same
                // database as the record.
                tran.setSql_connection(cnn());
                tran.setDevice(client);
                tran.setSyncFrom("MASTER");
                tran.setSyncTo("SLAVE");
                tran.setClassTable(getClass().getCanonicalName());
                tran.setId_recordMaster(_getPrimaryKeyID());
                // Inserts are also recorded as UPDATE; only the deleted flag yields DELETE.
                tran.setSyncOperationType(record_deleted ? "DELETE" : "UPDATE");
                tran.setDataRecord(data);
                tran.addToDB();
            }
        } catch (SQLException ex) {
            // A failure partway through is logged, and the transactions already added for earlier
            // clients remain.
            Logger.getLogger(INBaseRecord.class.getName()).log(Level.SEVERE, "markForSync " + getClass().getSimpleName(), ex);
        }
    }
}
