/*
 * Declares where the selectable translation languages come from; each language is a locale code
 * plus a display name, and both must be non-blank.
 */
package be.tallenex.vaadincommon.core.config;

import java.util.List;

public interface TranslationLanguageConfig {
    List<Language> getSupportedLanguages();

    record Language(String locale, String displayName) {
        /**
         * Rejects null, empty and whitespace-only values, so a locale of "  " fails the isBlank
         * check.
         */
        public Language {
            if (locale == null || locale.isBlank()) {
                throw new IllegalArgumentException("Locale cannot be null or blank");
            }
            if (displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Display name cannot be null or blank");
            }
        }
    }
}
