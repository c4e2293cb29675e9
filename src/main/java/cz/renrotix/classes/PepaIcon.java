/*
 * Holds three icon image strings; Gson fills them by the JSON names in the annotations, while
 * PepaCategories builds one by hand and sets only redBig.
 */
package cz.renrotix.classes;

import com.google.gson.annotations.SerializedName;

public class PepaIcon {
    /**
     * These JSON keys begin with a digit and contain a dash, so they cannot be field names and are
     * mapped by the annotation.
     */
    @SerializedName("29-white")
    String whiteSmall;

    @SerializedName("58-red")
    String redBig;

    @SerializedName("58-white")
    String whiteBig;
    public String getWhiteSmall() {
        return whiteSmall;
    }

    public void setWhiteSmall(String whiteSmall) {
        this.whiteSmall = whiteSmall;
    }

    public String getRedBig() {
        return redBig;
    }

    public void setRedBig(String redBig) {
        this.redBig = redBig;
    }

    public String getWhiteBig() {
        return whiteBig;
    }

    public void setWhiteBig(String whiteBig) {
        this.whiteBig = whiteBig;
    }

}
