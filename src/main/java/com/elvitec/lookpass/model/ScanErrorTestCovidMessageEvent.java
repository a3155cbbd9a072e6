/*
 * Holds a single immutable message string passed in at construction.
 */
package com.elvitec.lookpass.model;

public class ScanErrorTestCovidMessageEvent {
    public final String message;

    public ScanErrorTestCovidMessageEvent(String message) {
        this.message = message;
    }
}
