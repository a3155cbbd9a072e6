/*
 * Delivery of this event makes UsersFragment log the message and reload the users list.
 */
package com.elvitec.lookpass.model;

public class ChangeUsersListMessageEvent {
    public final String message;

    public ChangeUsersListMessageEvent(String message) {
        this.message = message;
    }
}
