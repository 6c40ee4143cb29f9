/*
 * Holds a session's license state and decides whether it counts as valid. A license that is not
 * required is always valid. Otherwise availability, a free or paid flag and an optional end date
 * are checked together. Dimensions and features are only carried along and compared in equals and
 * hashCode.
 */
package be.tallenex.vaadincommon.core.session;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SessionLicenseDetails {

    private boolean licenseRequired;
    private boolean licenseAvailable;
    /**
     * Both collections start empty and their setters ignore null, so the getters never return
     * null.
     */
    private Map<String,Integer> dimensions=new HashMap<>();
    private List<String> features=new ArrayList<>();
    private boolean paid;
    /**
     * Only setFree writes this, and only to true, so once set it stays set for the object's
     * lifetime.
     */
    private boolean free;
    private LocalDate validUntil;

    public SessionLicenseDetails(boolean licenseRequired) {
        this.licenseRequired=licenseRequired;
    }

    public boolean isLicenseRequired() {
        return licenseRequired;
    }

    public void setLicenseAvailable(boolean licenseAvailable) {
        this.licenseAvailable = licenseAvailable;
    }

    public boolean isLicenseAvailable() {
        return licenseAvailable;
    }

    public boolean isLicenseValid() {
        return isLicenseValid(LocalDate.now());
    }

    public boolean isLicenseValid(LocalDate today) {
        if(!licenseRequired) {
            return true;
        }
        // validUntil is inclusive: the license is still valid on validUntil itself and fails from
        // the next day on; a null validUntil means no end date.
        return licenseAvailable && (free || paid) && (validUntil==null || today.isAfter(validUntil)==false);
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(LocalDate validUntil) {
        this.validUntil = validUntil;
    }

    public void setDimensions(Map<String, Integer> dimensions) {
        if(dimensions==null) {
            return;
        }
        this.dimensions = dimensions;
    }

    public Map<String, Integer> getDimensions() {
        return dimensions;
    }

    public void setFeatures(List<String> features) {
        if(features==null) {
            return;
        }
        this.features = features;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setPaid(boolean paid) {
        this.paid=paid;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setFree() {
        free=true;
    }

    /**
     * Compares all seven fields, and hashCode hashes the same seven; because every field can be
     * changed, an instance modified after being put in a hash-based collection will no longer be
     * found there.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SessionLicenseDetails  that &&
                ( licenseRequired == that.licenseRequired &&
                        licenseAvailable == that.licenseAvailable &&
                        paid == that.paid &&
                        free == that.free &&
                        Objects.equals(validUntil, that.validUntil) &&
                        Objects.equals(dimensions, that.dimensions) &&
                        Objects.equals(features, that.features)
                );
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseRequired, licenseAvailable, paid, free, validUntil, dimensions, features);
    }
}
