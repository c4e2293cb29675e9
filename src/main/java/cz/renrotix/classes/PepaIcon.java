package cz.renrotix.classes;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the JSON keys named in the annotations. PepaCategories fills only redBig by hand, so
 * the other two stay null there.
 */
public class PepaIcon {
    @SerializedName("29-white")
    String whileSmall;

    @SerializedName("58-red")
    String redBig;

    @SerializedName("58-white")
    String whiteBig;
    public String getWhileSmall() {
        return whileSmall;
    }

    public void setWhileSmall(String whileSmall) {
        this.whileSmall = whileSmall;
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
