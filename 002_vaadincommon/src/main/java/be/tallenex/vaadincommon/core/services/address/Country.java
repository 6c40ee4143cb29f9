package be.tallenex.vaadincommon.core.services.address;

import java.io.Serializable;

/**
 * A country of an address: its ISO 3166-1 alpha-2 code (e.g. "BE") and its display name.
 *
 * @param code the country code
 * @param name the display name
 */
public record Country(String code, String name) implements Serializable {
}
