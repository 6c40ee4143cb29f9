package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.vat.VatService;

import com.vaadin.flow.component.UI;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Country codes (ISO 3166-1 alpha-2) and their names.
 */
public final class CountryUtil {

    private CountryUtil() {
    }

    /**
     * The EU member states of VatService by code, in code order, each with its name (see getCountryName).
     */
    public static Map<String, String> getEUCountries() {
        Map<String, String> countries = new TreeMap<>();
        VatService.EU_COUNTRIES.forEach(code -> countries.put(code, getCountryName(code)));
        return countries;
    }

    /**
     * The name of the country in the current UI's language (English without a UI). An unknown
     * code gives the code itself, null gives null.
     */
    public static String getCountryName(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        UI ui = UI.getCurrent();
        Locale locale = ui != null && ui.getLocale() != null ? ui.getLocale() : Locale.ENGLISH;
        String name = Locale.of("", countryCode.toUpperCase(Locale.ROOT)).getDisplayCountry(locale);
        return name == null || name.isEmpty() ? countryCode : name;
    }
}
