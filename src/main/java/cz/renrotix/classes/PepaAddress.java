/*
 * Plain holder of address and contact fields. Every field has a getter, but only name, street,
 * zip, city, phone and preset have setters. company, email, web and gps have no setter.
 */
package cz.renrotix.classes;

/**
 * An address: an offer's contact as the API sends it, or the delivery address typed into the
 * order form (PepaHistorii).
 */
public class PepaAddress {
    String company;
    String name;
    String street;
    String zip;
    String city;
    String email;
    String phone;
    String web;
    String preset;
    /**
     * Nested coordinates object that stays null unless it is filled in.
     */
    PepaGPS gps;

    public String getCompany() {
        return company;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWeb() {
        return web;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public PepaGPS getGps() {
        return gps;
    }

}
