/*
 * Wraps a single final message string provided to the constructor.
 */
package com.elvitec.lookpass.model;

public class SuccessTestCovidMessageEvent {
    public final String message;

    public SuccessTestCovidMessageEvent(String message) {
        this.message = message;
    }
}
