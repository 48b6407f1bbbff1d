/*
 * Holds one ticket's data as plain mutable fields filled through setters: ids, the Used flag,
 * names, avatar URL, ticketName, position and FormaJson. FormaJson is the only field with a getter
 * here. Used defaults to false and IdUser to 0 until set.
 */
package com.lansalia.joinnus.beans;

public class TicketBE
{
    private String TicketId;
    private boolean Used;
    private String Name;
    private int IdUser;
    private String FirstName;
    private String LastName;
    private String AvatarUrl;
    private String ticketName;
    /**
     * position is stored as a String exactly as given.
     */
    private String position;
    private String FormaJson;

    public void setTicketId(String TicketId)
    {
        this.TicketId = TicketId;
    }

    public void setUsed(boolean Used)
    {
        this.Used = Used;
    }

    public void setName(String Name)
    {
        this.Name = Name;
    }

    public void setIdUser(int IdUser)
    {
        this.IdUser = IdUser;
    }

    public void setFirstName(String FirstName)
    {
        this.FirstName = FirstName;
    }

    public void setLastName(String LastName)
    {
        this.LastName = LastName;
    }

    public void setAvatarUrl(String AvatarUrl)
    {
        this.AvatarUrl = AvatarUrl;
    }

    public void setTicketName(String ticketName)
    {
        this.ticketName = ticketName;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public String getFormaJson()
    {
        return FormaJson;
    }

    public void setFormaJson(String FormaJson)
    {
        this.FormaJson = FormaJson;
    }
}
