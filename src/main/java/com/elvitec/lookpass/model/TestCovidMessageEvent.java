/*
 * Carries one immutable message string, set only at construction.
 */
package com.elvitec.lookpass.model;

public class TestCovidMessageEvent {
    public final String message;

    public TestCovidMessageEvent(String message) {
        this.message = message;
    }
}
