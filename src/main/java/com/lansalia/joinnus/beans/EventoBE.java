/*
 * Plain holder whose fields are filled one at a time through setters. Readers get the title, start
 * date, image URL, address and the city through getAddressRef.
 */
package com.lansalia.joinnus.beans;

/**
 * An event as the ticket pages show it, read from the server's event JSON.
 */
public class EventoBE {
    /**
     * An int, so the id taken from the event JSON must be numeric to be stored here.
     */
    private int Id;
    private String Title;
    private String Currency;
    private String Description;
    /**
     * Kept as a float, separate from Currency, which holds the unit the price is in.
     */
    private float Price;
    private String DateStart;
    private String DateEnd;
    private String ImageUrl;
    private String AddressLat;
    private String AddressLng;
    private String Address;
    private String City;
    private String Category;
    private String FormaJson;

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setCurrency(String currency) {
        Currency = currency;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setPrice(float price) {
        Price = price;
    }

    public String getDateStart() {
        return DateStart;
    }

    public void setDateStart(String dateStart) {
        DateStart = dateStart;
    }

    public void setDateEnd(String dateEnd) {
        DateEnd = dateEnd;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public void setAddressLat(String addressLat) {
        AddressLat = addressLat;
    }

    public void setAddressLng(String addressLng) {
        AddressLng = addressLng;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public void setFormaJson(String formaJson) {
        FormaJson = formaJson;
    }

    // The reference line under the address is the event's city.
    public String getAddressRef() {
        return City;
    }
}
