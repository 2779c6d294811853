package com.inceptium.core.security;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import libreriacpsoft.FunzioniVarie;

/**
 * The tokens of the server: short ones in memory (tokenDuration seconds), those of the register, reset and
 * invite flows as INToken records of the server database.
 */
public class INTokenContainer {

    private final List<INToken> tokens = new ArrayList<>();

    public synchronized INToken getNewToken(String inceptiumID) {
        // Expired tokens are removed only when a new one is made.
        tokens.removeIf(INToken::isExpired);
        // tokenDuration is in seconds, e.g. 300 gives 300,000 ms.
        INToken token = new INToken(inceptiumID, IncServer.preferences.getTokenDuration() * 1000L);
        tokens.add(token);
        return token;
    }

    /**
     * @return a new token record of the ID that lives seconds, null when it can't be written
     */
    public com.inceptium.core.security.db.INToken getNewToken(WebInceptiumID incID, int seconds) {
        // Each call opens its own connection to the server database.
        Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(true, 60, false);
        com.inceptium.core.security.db.INToken token = new com.inceptium.core.security.db.INToken();
        token.setSql_connection(cnn);
        token.setToken(UUID.randomUUID().toString().replace("-", ""));
        token.setInceptiumID(incID.getInceptiumID());
        // 1000L keeps the product in long, so no int value of seconds can overflow.
        token.setTime_expire(System.currentTimeMillis() + seconds * 1000L);
        // A failed write gives null, so no token is returned unless it is stored.
        return token.addToDB() == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS ? token : null;
    }

    /**
     * @return the token record of the ID when it exists and is not expired, null otherwise
     */
    public com.inceptium.core.security.db.INToken findToken(WebInceptiumID incID, String token) {
        Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(true, 60, false);
        // Matches the ID and token exactly. Deleted records and those whose time_expire has passed
        // are skipped.
        return (com.inceptium.core.security.db.INToken) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn,
                com.inceptium.core.security.db.INToken.class, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(incID.getInceptiumID())
                + "' and token='" + FunzioniVarie.AggiungiApostrofo(token) + "' and record_deleted=false and time_expire>" + System.currentTimeMillis());
    }
}
