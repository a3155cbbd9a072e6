/*
 * Carries one immutable message string, set only by the constructor.
 */
package com.elvitec.lookpass.model;

public class ChangeTestUserMessageEvent {
    public final String message;

    public ChangeTestUserMessageEvent(String message) {
        this.message = message;
    }
}
