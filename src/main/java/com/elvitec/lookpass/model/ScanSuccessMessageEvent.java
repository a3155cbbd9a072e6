/*
 * Carries one final message string, assigned once in the constructor.
 */
package com.elvitec.lookpass.model;

public class ScanSuccessMessageEvent {
    public final String message;

    public ScanSuccessMessageEvent(String message) {
        this.message = message;
    }
}
