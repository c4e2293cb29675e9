package cz.renrotix.classes;

import com.google.gson.annotations.SerializedName;

/**
 * One variant of an offer. value is not in the JSON: it marks the variant the customer has
 * selected.
 */
public class PepaVariant {
    long id;
    String title;
    PepaPrice price;
    @SerializedName("max_vouchers")
    int maxVoucher;
    /**
     * transient keeps Gson from reading or writing it, so every variant read starts unselected.
     */
    transient boolean value;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public PepaPrice getPrice() {
        return price;
    }

    public int getMaxVoucher() {
        return maxVoucher;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

}
