package com.lansalia.joinnus.models;

import io.realm.RealmObject;

/**
 * A ticket group of a user, kept in Realm for offline use.
 */
public class AllTickets extends RealmObject {
    /**
     * Realm builds these through the implicit no-argument constructor; keep one if adding others.
     */
    private String idUser;
    private String myTicket;

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getMyTicket() {
        return myTicket;
    }

    public void setMyTicket(String myTicket) {
        this.myTicket = myTicket;
    }
}
