/*
 * Holds a coordinate pair as text and parses it to Double on each read; an unset or empty value
 * reads as 0.0, while non-numeric text makes Double.valueOf throw NumberFormatException.
 */
package cz.renrotix.classes;

public class PepaGPS {
    String latitude = "";
    String longitude = "";

    public Double getLatitude() {
        if(latitude.isEmpty()) return 0.0;
        return Double.valueOf(latitude);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public Double getLongtitude() {
        if(longitude.isEmpty()) return 0.0;
        return Double.valueOf(longitude);
    }

    public void setLongtitude(String longitude) {
        this.longitude = longitude;
    }

}
