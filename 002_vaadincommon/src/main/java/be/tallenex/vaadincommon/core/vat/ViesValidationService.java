package be.tallenex.vaadincommon.core.vat;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service for validating VAT numbers using the EU VIES (VAT Information Exchange System) SOAP service.
 */
@Service
public class ViesValidationService {

    private static final Logger log = LoggerFactory.getLogger(ViesValidationService.class);

    @Value("${vat.vies-validation-enabled:false}")
    private boolean viesValidationEnabled;

    @Value("${vat.vies-api-url:https://ec.europa.eu/taxation_customs/vies/services/checkVatService}")
    private String viesApiUrl;

    private final RestTemplate restTemplate;

    // EU country codes
    private static final Set<String> EU_COUNTRIES = Set.of(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR",
            "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO",
            "SE", "SI", "SK"
    );

    public ViesValidationService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Checks if the given country code is in the EU.
     */
    public boolean isEUCountry(String countryCode) {
        // Null-safe, and the lookup ignores case, so "be" and "BE" are both accepted.
        return countryCode != null && EU_COUNTRIES.contains(countryCode.toUpperCase());
    }

    /**
     * Validates VAT number format (basic validation without VIES).
     * The VAT number must start with the country code, followed by the number part.
     */
    public boolean validateVatNumberFormat(String vatNumber, String countryCode) {
        if (vatNumber == null || countryCode == null) {
            return false;
        }

        // Remove spaces and convert to uppercase
        vatNumber = vatNumber.replaceAll("\\s", "").toUpperCase();
        // Both sides are upper-cased, so the prefix match ignores case. After the prefix, the rest
        // must be 8 to 12 characters with at least one digit; other characters are allowed. For
        // example, "be 0123 456 789" becomes "BE0123456789", leaving 10 characters.
        countryCode = countryCode.toUpperCase();

        // VAT number should start with country code (e.g., "BE" for Belgium)
        if (!vatNumber.startsWith(countryCode)) {
            return false;
        }

        // Remove the country code prefix for remaining validation
        String numberPart = vatNumber.substring(countryCode.length());

        // Most VAT numbers contain digits (at minimum)
        return numberPart.matches(".*\\d.*") && numberPart.length() >= 8 && numberPart.length() <= 12;
    }

    /**
     * Validates a VAT number using the VIES SOAP service.
     * Only validates EU countries. Returns false for non-EU countries.
     * If VIES validation is disabled, falls back to format validation.
     */
    public boolean validateVatNumberVIES(String vatNumber, String countryCode) {
        // If VIES validation is disabled, use format validation only
        if (!viesValidationEnabled) {
            log.debug("VIES validation is disabled, using format validation only");
            // The raw input goes straight to the format check, so a number without its country
            // prefix fails here. The enabled path below adds the prefix back and accepts it.
            return validateVatNumberFormat(vatNumber, countryCode);
        }

        if (vatNumber == null || countryCode == null) {
            log.warn("VAT number or country code is null");
            return false;
        }

        // Remove spaces and convert to uppercase
        vatNumber = vatNumber.replaceAll("\\s", "").toUpperCase();
        countryCode = countryCode.toUpperCase();

        // Only validate EU countries
        if (!isEUCountry(countryCode)) {
            log.debug("Country {} is not in EU, skipping VIES validation", countryCode);
            return false;
        }

        // Remove country code prefix if present
        if (vatNumber.startsWith(countryCode)) {
            // The prefix is stripped once, and the number is sent to VIES without it. Line 111
            // adds it back because validateVatNumberFormat requires the prefix.
            vatNumber = vatNumber.substring(countryCode.length());
        }

        // First check format
        if (!validateVatNumberFormat(countryCode + vatNumber, countryCode)) {
            log.debug("VAT number {} failed format validation for country {}", vatNumber, countryCode);
            return false;
        }

        try {
            String soapRequest = buildViesSoapRequest(countryCode, vatNumber);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.TEXT_XML);
            // SOAP 1.1 over HTTP requires a SOAPAction header to be present, even when it is
            // empty.
            headers.set("SOAPAction", "");

            HttpEntity<String> request = new HttpEntity<>(soapRequest, headers);

            log.debug("Calling VIES API for VAT number {} in country {}", vatNumber, countryCode);
            ResponseEntity<String> response = restTemplate.postForEntity(viesApiUrl, request, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                boolean isValid = parseViesResponse(response.getBody());
                log.info("VIES validation result for {}{}: {}", countryCode, vatNumber, isValid);
                return isValid;
            } else {
                // With RestTemplate's default error handler, 4xx and 5xx responses throw and land
                // in the catch below. This branch covers other statuses and a null body. Both fall
                // back to the format check, so true here can mean the number was only
                // format-checked.
                log.error("VIES API returned non-success status: {}", response.getStatusCode());
                // Fallback to format validation if VIES service fails
                return validateVatNumberFormat(countryCode + vatNumber, countryCode);
            }
        } catch (Exception e) {
            log.error("Error calling VIES API for VAT number {}{}: {}", countryCode, vatNumber, e.getMessage());
            // Fallback to format validation if VIES service is unavailable
            return validateVatNumberFormat(countryCode + vatNumber, countryCode);
        }
    }

    /**
     * Validates a VAT number and returns detailed validation result including company details.
     * Only validates EU countries.
     * If VIES validation is disabled, returns a result based on format validation only.
     */
    public ViesValidationResult validateVatNumberVIESDetailed(String vatNumber, String countryCode) {
        // If VIES validation is disabled, use format validation only
        if (!viesValidationEnabled) {
            log.debug("VIES validation is disabled");
            // On this path the inputs are returned as given, not normalized, and validationDate
            // stays unset.
            boolean formatValid = validateVatNumberFormat(vatNumber, countryCode);
            return ViesValidationResult.builder()
                    .valid(formatValid)
                    .countryCode(countryCode)
                    .vatNumber(vatNumber)
                    .errorMessage(formatValid ? null : "VIES validation disabled, format check only")
                    .build();
        }

        if (vatNumber == null || countryCode == null) {
            return ViesValidationResult.builder()
                    .valid(false)
                    .countryCode(countryCode)
                    .vatNumber(vatNumber)
                    .errorMessage("VAT number or country code is null")
                    .build();
        }

        // Remove spaces and convert to uppercase
        vatNumber = vatNumber.replaceAll("\\s", "").toUpperCase();
        countryCode = countryCode.toUpperCase();

        // Only validate EU countries
        if (!isEUCountry(countryCode)) {
            return ViesValidationResult.builder()
                    .valid(false)
                    .countryCode(countryCode)
                    .vatNumber(vatNumber)
                    .errorMessage("Country is not in EU")
                    .build();
        }

        // Remove country code prefix if present
        if (vatNumber.startsWith(countryCode)) {
            // From here on, vatNumber carries no country prefix, and the result reports it that
            // way.
            vatNumber = vatNumber.substring(countryCode.length());
        }

        // First check format
        if (!validateVatNumberFormat(countryCode + vatNumber, countryCode)) {
            return ViesValidationResult.builder()
                    .valid(false)
                    .countryCode(countryCode)
                    .vatNumber(vatNumber)
                    .errorMessage("Invalid VAT number format")
                    .build();
        }

        try {
            String soapRequest = buildViesSoapRequest(countryCode, vatNumber);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.TEXT_XML);
            headers.set("SOAPAction", "");

            HttpEntity<String> request = new HttpEntity<>(soapRequest, headers);

            log.debug("Calling VIES API for VAT number {} in country {}", vatNumber, countryCode);
            ResponseEntity<String> response = restTemplate.postForEntity(viesApiUrl, request, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                return parseViesResponseDetailed(response.getBody(), countryCode, vatNumber);
            } else {
                log.error("VIES API returned non-success status: {}", response.getStatusCode());
                // Unlike the boolean variant, a failed call gives valid=false with
                // serviceError=true rather than a format-only result. Callers can then tell an
                // outage apart from a rejected number.
                return ViesValidationResult.builder()
                        .valid(false)
                        .countryCode(countryCode)
                        .vatNumber(vatNumber)
                        .errorMessage("VIES API error: " + response.getStatusCode())
                        .serviceError(true)
                        .build();
            }
        } catch (Exception e) {
            log.error("Error calling VIES API for VAT number {}{}: {}", countryCode, vatNumber, e.getMessage());
            return ViesValidationResult.builder()
                    .valid(false)
                    .countryCode(countryCode)
                    .vatNumber(vatNumber)
                    .errorMessage("VIES API call failed: " + e.getMessage())
                    .serviceError(true)
                    .build();
        }
    }

    /**
     * Builds the SOAP request for VIES API.
     */
    private String buildViesSoapRequest(String countryCode, String vatNumber) {
        // The text block starts at "<?xml" with no leading whitespace, which matters because the
        // XML declaration must come first in the document.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:tns1="urn:ec.europa.eu:taxud:vies:services:checkVat:types">
                  <soap:Body>
                    <tns1:checkVat>
                      <tns1:countryCode>%s</tns1:countryCode>
                      <tns1:vatNumber>%s</tns1:vatNumber>
                    </tns1:checkVat>
                  </soap:Body>
                </soap:Envelope>""".formatted(escapeXml(countryCode), escapeXml(vatNumber));
    }

    /**
     * Escapes XML special characters in a value placed in the SOAP request.
     */
    private String escapeXml(String value) {
        // "&" is replaced first; otherwise the "&" inside the entities added afterwards would be
        // escaped a second time.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Parses the basic VIES SOAP response (just validity).
     */
    private boolean parseViesResponse(String responseBody) {
        // Check for SOAP fault
        if (responseBody.contains("<env:Fault>") || responseBody.contains("<soap:Fault>")) {
            // Faults are detected only through the literal "env:" and "soap:" prefixes. A fault
            // with another prefix falls through to the <valid> search.
            String faultString = extractFaultString(responseBody);
            log.warn("VIES API returned fault: {}", faultString);
            return false;
        }

        // Look for <valid>true</valid> or <valid>false</valid> in the response
        Pattern pattern = Pattern.compile("<valid>(true|false)</valid>", Pattern.CASE_INSENSITIVE);
        // Only an unprefixed <valid> tag matches, and the first occurrence decides the result.
        Matcher matcher = pattern.matcher(responseBody);

        if (matcher.find()) {
            String validValue = matcher.group(1);
            return "true".equalsIgnoreCase(validValue);
        }

        // In this boolean API an unparseable reply looks the same as a number that VIES rejected.
        log.warn("Could not parse VIES response, assuming invalid");
        return false;
    }

    /**
     * Parses the VIES SOAP response and extracts company details.
     */
    private ViesValidationResult parseViesResponseDetailed(String responseBody, String countryCode, String vatNumber) {
        // validationDate is set only for replies that reach this parser.
        ViesValidationResult.Builder builder = ViesValidationResult.builder()
                .countryCode(countryCode)
                .vatNumber(vatNumber)
                .validationDate(LocalDateTime.now());

        // Check for SOAP fault
        if (responseBody.contains("<env:Fault>") || responseBody.contains("<soap:Fault>")) {
            String faultString = extractFaultString(responseBody);
            String errorMessage = mapViesFaultToMessage(faultString);
            boolean isServiceError = isServiceErrorFault(faultString);

            log.warn("VIES API returned fault for {}{}: {}", countryCode, vatNumber, faultString);
            return builder
                    .valid(false)
                    .errorMessage(errorMessage)
                    .serviceError(isServiceError)
                    .build();
        }

        // Look for <valid>true</valid> or <valid>false</valid>
        Pattern validPattern = Pattern.compile("<valid>(true|false)</valid>", Pattern.CASE_INSENSITIVE);
        Matcher validMatcher = validPattern.matcher(responseBody);

        if (validMatcher.find()) {
            boolean isValid = "true".equalsIgnoreCase(validMatcher.group(1));
            builder.valid(isValid);

            // Extract name
            Pattern namePattern = Pattern.compile("<name><!\\[CDATA\\[(.+?)\\]\\]></name>|<name>(.+?)</name>", Pattern.CASE_INSENSITIVE);
            // Without DOTALL, the name has to sit on a single line. The CDATA form is tried first,
            // and group 2 is filled only for plain text.
            Matcher nameMatcher = namePattern.matcher(responseBody);
            if (nameMatcher.find()) {
                String name = nameMatcher.group(1) != null ? nameMatcher.group(1) : nameMatcher.group(2);
                // "---" is treated as no name, so companyName is left unset.
                if (name != null && !name.trim().isEmpty() && !"---".equals(name.trim())) {
                    builder.companyName(name.trim());
                }
            }

            // Extract address
            Pattern addressPattern = Pattern.compile("<address><!\\[CDATA\\[(.+?)\\]\\]></address>|<address>(.+?)</address>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            // DOTALL lets the address span several lines. The non-greedy match stops at the first
            // closing tag.
            Matcher addressMatcher = addressPattern.matcher(responseBody);
            if (addressMatcher.find()) {
                String address = addressMatcher.group(1) != null ? addressMatcher.group(1) : addressMatcher.group(2);
                if (address != null && !address.trim().isEmpty() && !"---".equals(address.trim())) {
                    // Clean up address - replace multiple whitespace with single space and trim
                    address = address.replaceAll("\\s+", " ").trim();
                    // Newlines and runs of spaces collapse to one space, so "Street 1\n  1000
                    // City" becomes "Street 1 1000 City".
                    builder.companyAddress(address);
                }
            }

            return builder.build();
        }

        // A 2xx reply without a <valid> element counts as a service error, not as an invalid
        // number.
        return builder
                .valid(false)
                .errorMessage("Could not parse VIES response")
                .serviceError(true)
                .build();
    }

    /**
     * Determines if the VIES fault is a temporary service error (not a validation error).
     */
    private boolean isServiceErrorFault(String faultString) {
        // extractFaultString never returns null, so a missing faultstring arrives as "Unknown SOAP
        // fault" and hits the default below.
        if (faultString == null) return true;

        // Fault codes are compared without regard to case.
        return switch (faultString.toUpperCase()) {
            case "MS_UNAVAILABLE",
                 "SERVICE_UNAVAILABLE",
                 "MS_MAX_CONCURRENT_REQ",
                 "TIMEOUT",
                 "SERVER_BUSY",
                 "GLOBAL_MAX_CONCURRENT_REQ" -> true;
            // INVALID_INPUT is the only code that counts as a rejection of the input rather than
            // an outage.
            case "INVALID_INPUT" -> false;  // This is a validation error, not a service error
            default -> true;  // Assume unknown faults are service errors
        };
    }

    /**
     * Maps VIES SOAP fault strings to user-friendly error messages.
     */
    private String mapViesFaultToMessage(String faultString) {
        if (faultString == null) return "VIES service error";

        // Unlisted codes, including "Unknown SOAP fault", get a generic message that contains the
        // raw fault text.
        return switch (faultString.toUpperCase()) {
            case "MS_UNAVAILABLE" -> "The VAT database for this country is temporarily unavailable. Please try again later.";
            case "INVALID_INPUT" -> "Invalid VAT number format provided.";
            case "SERVICE_UNAVAILABLE" -> "VIES service is temporarily unavailable. Please try again later.";
            case "MS_MAX_CONCURRENT_REQ" -> "Too many concurrent requests to this country's VAT service. Please try again in a moment.";
            case "TIMEOUT" -> "Request to VAT service timed out. Please try again.";
            case "SERVER_BUSY" -> "VIES service is busy. Please try again later.";
            case "GLOBAL_MAX_CONCURRENT_REQ" -> "VIES service has reached maximum capacity. Please try again later.";
            default -> "VIES service error: " + faultString;
        };
    }

    /**
     * Extracts the fault string from a SOAP fault response.
     */
    private String extractFaultString(String responseBody) {
        // This takes the first unprefixed faultstring, which must fit on one line. Otherwise the
        // fixed text below is returned.
        Pattern pattern = Pattern.compile("<faultstring>(.+?)</faultstring>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(responseBody);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "Unknown SOAP fault";
    }
}
