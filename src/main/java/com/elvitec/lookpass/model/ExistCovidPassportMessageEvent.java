/*
 * Wraps a single final message string given at construction.
 */
package com.elvitec.lookpass.model;

public class ExistCovidPassportMessageEvent {
    public final String message;

    public ExistCovidPassportMessageEvent(String message) {
        this.message = message;
    }
}
