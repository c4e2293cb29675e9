package cz.renrotix.classes;

/**
 * The customer, read by Gson from the whole customer/profile answer. Credits stay null when the
 * answer has none.
 */
public class PepaProfile {
    long id;
    String name;
    String email;
    String telephone;
    /**
     * It is an Integer, not an int, so a missing value stays null instead of becoming 0.
     */
    Integer credits;
    PepaAddress address;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public Integer getCredits() {
        return credits;
    }

    public PepaAddress getAddress() {
        return address;
    }

}
