package cz.renrotix.classes;

/**
 * A price as the API sends it: {amount, currency}.
 */
public class PepaPrice {
    /**
     * The amount is a double paired with its own currency text.
     */
    double amount;
    String currency;

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

}
