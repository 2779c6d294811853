/*
 * Builds a SELECT for a record class and turns each row into a new INBaseRecord of that class,
 * either all at once through read or one row at a time through loadFactoryResultSet and
 * nextINAbstractRecord. Each built record gets the connection and, if one was given, the web
 * session. Errors are logged and come back as an empty list or null. The streaming calls share st,
 * rs and rsClass, so a factory holds one open result set at a time, and closeResultSet ends it.
 */
package com.inceptium.core.classtodb;

import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.INBaseRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads records from their tables. where and orderBy are SQL clauses with their keywords ("where ...",
 * "order by ..."), limit is the number of rows ("" = all).
 */
public class INFactoryRecords {

    /**
     * Default connection for the overloads without a Connection argument and for the streaming
     * calls; null when made by the no-arg factory.
     */
    private Connection cnn;
    private INWebSession web_session;
    private PreparedStatement st;
    private ResultSet rs;
    private Class rsClass;

    public static INFactoryRecords getNewIstance() {
        return new INFactoryRecords();
    }

    public static INFactoryRecords getNewIstance(Connection cnn) {
        INFactoryRecords factory = new INFactoryRecords();
        factory.cnn = cnn;
        return factory;
    }

    public static INFactoryRecords getNewIstance(INWebSession web_session) {
        INFactoryRecords factory = new INFactoryRecords();
        factory.web_session = web_session;
        factory.cnn = web_session == null ? null : web_session.getCnn_sql();
        return factory;
    }

    /**
     * With table t, where "where id=1", orderBy "" and limit "10", the result is "SELECT * FROM t
     * where id=1  LIMIT 10"; null clauses become empty, and a null or empty limit adds no LIMIT.
     */
    private static String sql(Class cls, String where, String orderBy, String limit) {
        return "SELECT * FROM " + INBaseRecord.tableName(cls) + " " + (where == null ? "" : where) + " "
                + (orderBy == null ? "" : orderBy) + (limit == null || limit.isEmpty() ? "" : " LIMIT " + limit);
    }

    /**
     * Needs a no-arg constructor; reflection failures become SQLException, so callers handle one
     * exception type.
     */
    private INBaseRecord newRecord(Connection cnn, Class cls, ResultSet rs) throws SQLException {
        try {
            INBaseRecord record = (INBaseRecord) cls.getDeclaredConstructor().newInstance();
            record.loadFromResultSet(rs);
            record.setSql_connection(cnn);
            if (web_session != null) {
                record.setWeb_Session(web_session);
            }
            return record;
        } catch (ReflectiveOperationException ex) {
            throw new SQLException("class " + cls.getName() + " can't be created", ex);
        }
    }

    private List<INAbstractRecordObject> read(Connection cnn, Class cls, String sql, Object... values) {
        List<INAbstractRecordObject> list = new ArrayList<>();
        // No connection gives an empty list, not an error.
        if (cnn == null) {
            return list;
        }
        // Values bind to the ? placeholders in order from JDBC index 1; try-with-resources closes
        // statement and result set even on failure.
        try (PreparedStatement query = cnn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                query.setObject(i + 1, values[i]);
            }
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    list.add(newRecord(cnn, cls, result));
                }
            }
        } catch (SQLException ex) {
            // A failure part-way returns the records already read.
            Logger.getLogger(INFactoryRecords.class.getName()).log(Level.SEVERE, sql, ex);
        }
        return list;
    }

    public List<INAbstractRecordObject> getRecordsObjects(Connection cnn, String where, String orderBy, String limit, Class cls) {
        return read(cnn, cls, sql(cls, where, orderBy, limit));
    }

    public INAbstractRecordObject getSingleRecordObject(Class cls, String where) {
        return getSingleRecordObject(cnn, cls, where);
    }

    public INAbstractRecordObject getSingleRecordObject(Connection cnn, Class cls, String where) {
        // Limit "1" fetches at most one row; no order is given, so with several matches the
        // database picks which.
        List<INAbstractRecordObject> list = read(cnn, cls, sql(cls, where, "", "1"));
        return list.isEmpty() ? null : list.get(0);
    }

    public INAbstractRecordObject getSingleRecordObject(Connection cnn, Class cls, String fieldName, Object value) {
        // The field name goes in backticks and the value is bound: field "id", value 5 gives
        // "where `id`=?" with 5 bound.
        List<INAbstractRecordObject> list = read(cnn, cls, sql(cls, "where `" + fieldName + "`=?", "", "1"), value);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * opens a result set that nextINAbstractRecord() reads one record at a time
     */
    public void loadFactoryResultSet(String where, String orderBy, String limit, Class cls) {
        // Ends any earlier stream first, so loading again replaces it.
        closeResultSet();
        rsClass = cls;
        try {
            st = cnn.prepareStatement(sql(cls, where, orderBy, limit));
            rs = st.executeQuery();
        } catch (SQLException | NullPointerException ex) {
            Logger.getLogger(INFactoryRecords.class.getName()).log(Level.SEVERE, sql(cls, where, orderBy, limit), ex);
            closeResultSet();
        }
    }

    /**
     * @return the next record of the result set, null at its end
     */
    public <T extends INAbstractRecordObject> T nextINAbstractRecord() {
        if (rs == null) {
            return null;
        }
        try {
            if (rs.next()) {
                return (T) newRecord(cnn, rsClass, rs);
            }
        } catch (SQLException ex) {
            // A read error is logged and reported as the end of data; the result set stays open
            // until closeResultSet.
            Logger.getLogger(INFactoryRecords.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public void closeResultSet() {
        try {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(INFactoryRecords.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared even when closing throws, so a later load starts from nothing.
        rs = null;
        st = null;
    }
}
