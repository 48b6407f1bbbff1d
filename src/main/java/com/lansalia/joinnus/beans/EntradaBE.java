/*
 * Holds data for one entry as plain mutable fields: ticket and activity ids, event title, start
 * date, summed quantity and FormaJson. Values are stored exactly as passed, with no parsing or
 * checks, and the int fields stay 0 and the strings null until set.
 */
package com.lansalia.joinnus.beans;

public class EntradaBE
{
    private String TicketId;
    private String EventTitle;
    /**
     * Kept as the raw date string; no parsing happens here.
     */
    private String DateStart;
    private int ActivityId;
    private int SumQuantity;
    private String FormaJson;

    public void setTicketId(String TicketId)
    {
        this.TicketId = TicketId;
    }

    public void setActivityId(int ActivityId)
    {
        this.ActivityId = ActivityId;
    }

    public String getDateStart()
    {
        return DateStart;
    }

    public void setDateStart(String DateStart)
    {
        this.DateStart = DateStart;
    }

    public String getEventTitle()
    {
        return EventTitle;
    }

    public void setEventTitle(String EventTitle)
    {
        this.EventTitle = EventTitle;
    }

    public int getSumQuantity()
    {
        return SumQuantity;
    }

    public void setSumQuantity(int SumQuantity)
    {
        this.SumQuantity = SumQuantity;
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
