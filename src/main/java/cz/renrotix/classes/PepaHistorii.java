/*
 * Mutable holder for order input: the voucher count, two payment type codes, an email and an
 * address object, with plain getters and setters and no checks.
 */
package cz.renrotix.classes;

public class PepaHistorii {
    int voucherCount;
    /**
     * Both payment codes start at -1 rather than 0, so a set value of 0 can be told apart from one
     * never set.
     */
    int typePayment = -1;
    int typePayU = -1;
    String email;
    /**
     * Starts as a new object, so getInformation returns non-null until setInformation is given
     * null.
     */
    PepaAddress information = new PepaAddress();

    public int getVoucherCount() {
        return voucherCount;
    }

    public void setVoucherCount(int voucherCount) {
        this.voucherCount = voucherCount;
    }

    public int getTypePayment() {
        return typePayment;
    }

    public void setTypePayment(int typePayment) {
        this.typePayment = typePayment;
    }

    public int getTypePayU() {
        return typePayU;
    }

    public void setTypePayU(int typePayU) {
        this.typePayU = typePayU;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PepaAddress getInformation() {
        return information;
    }

    public void setInformation(PepaAddress information) {
        this.information = information;
    }

}
