package com.inceptium.core.localstorage;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;

import java.sql.Connection;

import libreriacpsoft.FunzioniVarie;

/**
 * The settings of an app in the database of an Inceptium ID (table INLocalStorageData).
 */
public class INLocalStorage {

    private final String appCanonicalName;
    private final Connection cnn;

    private INLocalStorage(String appCanonicalName, Connection cnn) {
        this.appCanonicalName = appCanonicalName;
        this.cnn = cnn;
    }

    public static INLocalStorage getNewInstance(String appCanonicalName, Connection cnn) {
        return new INLocalStorage(appCanonicalName, cnn);
    }

    /**
     * @return the value of the key, "" if the app has none
     */
    public String getValue(String key) {
        // App name and key pass through FunzioniVarie.AggiungiApostrofo before being put in
        // quotes. Deleted settings are ignored, and with several matching rows the first one read
        // is used.
        INAbstractRecordObject rec = INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, INLocalStorageData.class,
                "where appCanonicalName='" + FunzioniVarie.AggiungiApostrofo(appCanonicalName) + "' and storageKey='" + FunzioniVarie.AggiungiApostrofo(key) + "' and record_deleted=false");
        return rec == null ? "" : ((INLocalStorageData) rec).getStorageValue();
    }
}
