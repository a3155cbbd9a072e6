/*
 * Wraps one final message string supplied to the constructor.
 */
package com.elvitec.lookpass.model;

public class RequireInputCovidMessageEvent {
    public final String message;

    public RequireInputCovidMessageEvent(String message) {
        this.message = message;
    }
}
