/*
 * Holds a list of pricing dimensions in one mutable field, read and replaced through a getter and
 * setter.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.pricingdimension;

import be.tallenex.vaadincommon.core.data.PricingDimension;

import java.util.List;

public class PricingDimensionLayoutModel {
    /**
     * Null until setDimensions is called; the setter stores the caller's list reference itself.
     */
    private List<PricingDimension> dimensions;

    public List<PricingDimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<PricingDimension> dimensions) {
        this.dimensions = dimensions;
    }
}
