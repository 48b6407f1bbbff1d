/*
 * Realm-stored record of four strings with plain getters and setters; nothing here parses,
 * validates or links the values to other records.
 */
package com.lansalia.joinnus.models;

import io.realm.RealmObject;

/**
 * A sub-ticket of a user with its event, kept in Realm for offline use.
 */
public class TicketsDetail extends RealmObject {
    /**
     * Realm takes its schema from these field names, so renaming any of them changes what stored
     * records hold and how they are read back.
     */
    private String idUsers;
    private String myTicketDetail;
    private String responseActivity;
    private String eventdID;

    public String getIdUsers() {
        return idUsers;
    }

    public void setIdUsers(String idUsers) {
        this.idUsers = idUsers;
    }

    public String getMyTicketDetail() {
        return myTicketDetail;
    }

    public void setMyTicketDetail(String myTicketDetail) {
        this.myTicketDetail = myTicketDetail;
    }

    public String getResponseActivity() {
        return responseActivity;
    }

    public void setResponseActivity(String responseActivity) {
        this.responseActivity = responseActivity;
    }

    public String getEventdID() {
        return eventdID;
    }

    public void setEventdID(String eventdID) {
        this.eventdID = eventdID;
    }
}
