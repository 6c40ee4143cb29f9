/*
 * Holds the outcome of checking a VAT number: whether it is valid, the country code and number, an
 * optional company name and address, when the check was made, and an error message with a flag
 * that separates a failed service call from a rejected number. Instances are immutable and are
 * made only through the nested builder, whose build method hands itself to the private
 * constructor, which copies each field once.
 */
package be.tallenex.vaadincommon.core.vat;

import java.time.LocalDateTime;

/**
 * Result object for VIES VAT validation.
 * Contains validation status and company information if available.
 */
public class ViesValidationResult {

    private final boolean valid;
    private final String countryCode;
    private final String vatNumber;
    private final String companyName;
    private final String companyAddress;
    private final LocalDateTime validationDate;
    private final String errorMessage;
    /**
     * Set by whoever builds the result; valid and serviceError are independent booleans, each set
     * separately on the builder.
     */
    private final boolean serviceError;

    /**
     * Values are copied at build time, so changing the builder afterwards does not affect a result
     * already built, and one builder can produce several results.
     */
    private ViesValidationResult(Builder builder) {
        this.valid = builder.valid;
        this.countryCode = builder.countryCode;
        this.vatNumber = builder.vatNumber;
        this.companyName = builder.companyName;
        this.companyAddress = builder.companyAddress;
        this.validationDate = builder.validationDate;
        this.errorMessage = builder.errorMessage;
        this.serviceError = builder.serviceError;
    }

    public boolean isValid() {
        return valid;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public LocalDateTime getValidationDate() {
        return validationDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns true if validation failed due to service error (connection, timeout, etc.)
     * rather than invalid VAT number.
     */
    public boolean isServiceError() {
        return serviceError;
    }

    /**
     * Returns the full VAT number including country prefix.
     */
    public String getFullVatNumber() {
        // Plain concatenation: country "NL" and number "123" give "NL123"; a null part is printed
        // as "null".
        return countryCode + vatNumber;
    }

    /**
     * Creates a new builder for ViesValidationResult.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts at its Java default, false or null, except validationDate; each setter
     * returns the builder so calls can be chained.
     */
    public static class Builder {
        private boolean valid;
        private String countryCode;
        private String vatNumber;
        private String companyName;
        private String companyAddress;
        /**
         * Taken when the builder is created, not when build runs, so the stored time is the
         * builder's creation time unless validationDate is set; passing null stores null.
         */
        private LocalDateTime validationDate = LocalDateTime.now();
        private String errorMessage;
        private boolean serviceError;

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder vatNumber(String vatNumber) {
            this.vatNumber = vatNumber;
            return this;
        }

        public Builder companyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder companyAddress(String companyAddress) {
            this.companyAddress = companyAddress;
            return this;
        }

        public Builder validationDate(LocalDateTime validationDate) {
            this.validationDate = validationDate;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder serviceError(boolean serviceError) {
            this.serviceError = serviceError;
            return this;
        }

        public ViesValidationResult build() {
            return new ViesValidationResult(this);
        }
    }

    @Override
    public String toString() {
        // The company address is left out of this text.
        return "ViesValidationResult{" +
                "valid=" + valid +
                ", countryCode='" + countryCode + '\'' +
                ", vatNumber='" + vatNumber + '\'' +
                ", companyName='" + companyName + '\'' +
                ", validationDate=" + validationDate +
                ", errorMessage='" + errorMessage + '\'' +
                ", serviceError=" + serviceError +
                '}';
    }
}
