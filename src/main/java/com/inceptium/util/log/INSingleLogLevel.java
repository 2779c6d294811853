/*
 * Severity of a log line; INFactoryLog writes its name after the time.
 */
package com.inceptium.util.log;

public enum INSingleLogLevel {
    INFO, WARNING, ERROR
}
