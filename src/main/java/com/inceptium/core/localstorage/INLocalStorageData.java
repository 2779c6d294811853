package com.inceptium.core.localstorage;

import com.inceptium.db.model.INBaseRecord;

/**
 * A setting of an app in the database of an Inceptium ID.
 */
public class INLocalStorageData extends INBaseRecord {

    /**
     * appCanonicalName and storageKey are the columns INLocalStorage.getValue filters on.
     */
    private long id_INLocalStorageData;
    private String appCanonicalName = "";
    private String storageKey = "";
    private String storageValue = "";

    public String getStorageValue() {
        return storageValue;
    }
}
