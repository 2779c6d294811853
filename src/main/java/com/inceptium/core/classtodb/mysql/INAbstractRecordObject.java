package com.inceptium.core.classtodb.mysql;

/**
 * Root of every object that is read from or written to a table.
 */
public abstract class INAbstractRecordObject {
}
