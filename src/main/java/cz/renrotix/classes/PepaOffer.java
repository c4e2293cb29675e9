/*
 * Offer data filled by Gson from JSON, with annotated fields taking snake_case keys and the rest
 * matching by field name. DecodeJSONArray turns each org.json object back into text and hands it
 * to Gson. GetTimeToOffer turns the offer end into a countdown string against the device clock.
 */
package cz.renrotix.classes;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PepaOffer {
    long id;
    String image;
    /**
     * Gson reads this from "short_description"; the other annotated fields follow the same
     * pattern.
     */
    @SerializedName("short_description")
    String shortDescription;
    @SerializedName("long_description")
    String longDescription;
    @SerializedName("various_variant_prices")
    Boolean variousVariantPrices;
    @SerializedName("high_price")
    PepaPrice highPrice;
    PepaPrice price;
    @SerializedName("offer_end")
    MyDateTime offerEnd;
    @SerializedName("voucher_end")
    MyDateTime voucherEnd;
    String title;
    @SerializedName("images_mob")
    List<String> images;
    PepaAddress contact;
    /**
     * Primitive counts stay 0 when Gson finds no such key.
     */
    @SerializedName("purchased_count")
    int purchasedCount;
    @SerializedName("max_vouchers_in_order")
    int maxVoucherInOrder;

    /**
     * One array slot per JSON element; an element that is not an object makes getJSONObject throw
     * JSONException, which ends the whole decode.
     */
    public static PepaOffer[] DecodeJSONArray(JSONArray data) throws JSONException {
        Gson gson = new Gson();
        PepaOffer[] val = new PepaOffer[data.length()];
        for (int i = 0; i < val.length; i++) {
            // A single Gson instance is reused for every element.
            val[i] = gson.fromJson(data.getJSONObject(i).toString(), PepaOffer.class);
        }
        return val;
    }

    public Boolean getVariousVariantPrices() {
        return variousVariantPrices;
    }

    public void setVariousVariantPrices(Boolean variousVariantPrices) {
        this.variousVariantPrices = variousVariantPrices;
    }

    public MyDateTime getVoucherEnd() {
        return voucherEnd;
    }

    public void setVoucherEnd(MyDateTime voucherEnd) {
        this.voucherEnd = voucherEnd;
    }


    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPurchasedCount() {
        return purchasedCount;
    }

    public void setPurchasedCount(int purchasedCount) {
        this.purchasedCount = purchasedCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    /**
     * Not annotated, so Gson fills it from a "tags" key.
     */
    String[] tags;

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public PepaPrice getHighPrice() {
        return highPrice;
    }

    public void setHighPrice(PepaPrice highPrice) {
        this.highPrice = highPrice;
    }

    public PepaPrice getPrice() {
        return price;
    }

    public void setPrice(PepaPrice price) {
        this.price = price;
    }

    public MyDateTime getOfferEnd() {
        return this.offerEnd;
    }

    public void setOfferEnd(MyDateTime offerEnd) {
        this.offerEnd = offerEnd;
    }

    public PepaAddress getContact() {
        return contact;
    }

    public void setContact(PepaAddress contact) {
        this.contact = contact;
    }

    public int getMaxVoucherInOrder() {
        return maxVoucherInOrder;
    }

    public void setMaxVoucherInOrder(int maxVoucherInOrder) {
        this.maxVoucherInOrder = maxVoucherInOrder;
    }

    /**
     * Returns the time left until the offer end as "[Nd:]HHh:MMm", or "" when the date text cannot
     * be parsed. For 90061 seconds left: seconds 1, then 1501 minutes, minutes 1, then 25 hours,
     * hours 1, then 1 day, giving "1d:01h:01m". After the end the remainders turn negative, so
     * 3600 seconds past gives "-1h:00m".
     */
    public String GetTimeToOffer() {
        String strDate = this.getOfferEnd().getDate();

        // The end date must match this pattern exactly; otherwise parse throws and the catch
        // returns "".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar c = Calendar.getInstance();
            // The text is read in the device's default time zone, the same zone as the current
            // time it is compared with.
            sdf.setTimeZone(c.getTimeZone());
            Date date = sdf.parse(strDate);
            Long last = date.getTime();
            Long now = c.getTimeInMillis();
            StringBuilder stringBuilder = new StringBuilder();

            // Integer division drops the leftover milliseconds, so a partial second is not
            // counted.
            Long stamp = ((last - now) / 1000);
            int seconds = (int) (stamp % 60);
            // Each unit is split off by taking the remainder and dividing what is left by that
            // unit's size.
            stamp -= seconds;
            stamp /= 60;

            int minutes = (int) (stamp % 60);
            stamp -= minutes;
            stamp /= 60;

            int hours = (int) (stamp % 24);
            stamp -= hours;
            stamp /= 24;

            // The day part is printed only when at least one whole day remains, so under 24 hours
            // gives just "HHh:MMm".
            if (stamp != 0) {
                stringBuilder.append(stamp);
                stringBuilder.append("d:");
            }
            // Seconds are computed but not shown; hours and minutes are padded to two digits.
            stringBuilder.append(String.format("%02d", hours) + "h:" + String.format("%02d", minutes) + "m");
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Filled by Gson from a "variants" key; stays null when the key is absent.
     */
    List<PepaVariant> variants;

    public List<PepaVariant> getVariants() {
        return variants;
    }

    public void setVariants(List<PepaVariant> variants) {
        this.variants = variants;
    }

}
