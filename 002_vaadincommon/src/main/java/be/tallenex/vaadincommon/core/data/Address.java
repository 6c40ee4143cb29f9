/*
 * Holds a postal address as plain fields with accessors; having no id or table of its own, its
 * fields become columns of the owning entity's table. Every field is optional and unchecked.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Embeddable;

/**
 * Postal address embedded in the row of its owner (the users table for User).
 */
@Embeddable
public class Address {

    /**
     * Four free-form lines; the owner's table gets one column per field, named from the field name
     * unless the owner overrides it.
     */
    private String addressLine1;

    private String addressLine2;

    private String addressLine3;

    private String addressLine4;

    /**
     * Kept as a String, so leading zeros and letters in postal codes are preserved.
     */
    private String zipcode;

    private String city;

    private String province;

    /**
     * Free text with no length limit, unlike the two-letter country column of Account.
     */
    private String country;

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(final String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(final String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(final String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public void setAddressLine4(final String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(final String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(final String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }
}
