/*
 * Outcome of a database write, success or error, returned by record operations.
 */
package com.inceptium.core.classtodb;

public enum SQL_EXECUTE_STATUS {
    SQL_UPDATE_SUCCESS, SQL_UPDATE_ERROR
}
