package cz.renrotix.classes;

/**
 * A delivery option of a cart: {type, title, price}. The type "personal_collection" needs no
 * address.
 */
public class PepaDelivery {
    String type;
    String title;
    /**
     * The price is a plain double with no currency of its own.
     */
    double price;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

}
