/*
 * Reads the build's version, artifact ID and build date once from a classpath properties file,
 * caches them in fields, and serves them either raw or as display strings. Every public getter
 * goes through loadPropertiesIfNeeded. That method falls back to fixed defaults when the file is
 * missing, cannot be read, or still holds unreplaced placeholders. Build dates are parsed as
 * ISO-8601 instants and shown in UTC.
 */
package be.tallenex.vaadincommon.core.services;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service to load and provide application version information from the properties file. The properties file is filled in at build time by Maven.
 */
@Service
public class VersionService {

    private static final Logger log = LoggerFactory.getLogger(VersionService.class);
    /**
     * Resolved through the class loader, so the file must sit at the classpath root.
     */
    private static final String PROPERTIES_FILE = "application-version.properties";
    /**
     * Also acts as a marker: the formatting methods compare against it to decide whether to show
     * only this word.
     */
    private static final String UNKNOWN_VERSION = "Development";
    private static final String UNKNOWN_ARTIFACT = "unknown";
    private static final String UNKNOWN_DATE = "unknown";

    private String cachedVersion;
    private String cachedArtifactId;
    private String cachedBuildDate;
    /**
     * Set in the finally block, so each instance makes one load attempt even when it fails, and
     * later calls never retry.
     */
    private boolean propertiesLoaded = false;

    /**
     * Get the application version
     */
    public String getVersion() {
        loadPropertiesIfNeeded();
        return cachedVersion;
    }

    /**
     * Get the Maven artifact ID
     */
    public String getArtifactId() {
        loadPropertiesIfNeeded();
        return cachedArtifactId;
    }

    /**
     * Get the build date
     */
    public String getBuildDate() {
        loadPropertiesIfNeeded();
        return cachedBuildDate;
    }

    /**
     * Load properties from the version file if not already loaded
     */
    private void loadPropertiesIfNeeded() {
        if (propertiesLoaded) {
            return;
        }

        Properties properties = new Properties();
        // getResourceAsStream returns null instead of throwing when the file is absent, which is
        // why the explicit check below is needed.
        try (InputStream input = getClass().getClassLoader()
                .getResourceAsStream(PROPERTIES_FILE)) {

            if (input == null) {
                log.warn("Unable to find {}, using default values", PROPERTIES_FILE);
                setDefaultValues();
                return;
            }

            properties.load(input);

            // Load version (replaced by Maven)
            cachedVersion = properties.getProperty("version", UNKNOWN_VERSION);

            // Load artifact ID (replaced by Maven)
            cachedArtifactId = properties.getProperty("artifactId", UNKNOWN_ARTIFACT);

            // Load build date (replaced by Maven)
            ZonedDateTime zdt = createZonedDateTime(properties.getProperty("build.date"), ZoneOffset.UTC);
            // zdt is null when build.date is absent or is not a valid instant. That case stores
            // "Undefined", which is not UNKNOWN_DATE, so getFullVersionInfo still appends it.
            if (zdt != null) {
                // The pattern does not zero-pad the day or hour, and the month abbreviation
                // follows the JVM's default locale.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMM yyyy H:mm");
                cachedBuildDate = zdt.format(formatter);

            } else {
                cachedBuildDate = "Undefined";
            }

            // Check if Maven didn't replace the placeholders (development mode)
            if (cachedVersion.contains("${") || cachedVersion.contains("@")) {
                // A version that still holds a placeholder marker means resource filtering did not
                // run. All three values, including a build date parsed above, are then replaced by
                // defaults.
                log.debug("Version properties not replaced by Maven, running in development mode");
                setDefaultValues();
            } else {
                log.info("Application version: {}, artifact: {}, build date: {}",
                        cachedVersion, cachedArtifactId, cachedBuildDate);
            }

        } catch (IOException e) {
            log.error("Error loading version properties", e);
            setDefaultValues();
        } finally {
            propertiesLoaded = true;
        }
    }

    /**
     * Returns null for a null or unparseable input instead of throwing. The instant is moved to
     * the given offset's wall-clock time and tagged with that offset as its zone.
     */
    public static ZonedDateTime createZonedDateTime(String datetime, ZoneOffset zoneOffset) {
        if (datetime == null) {
            return null;
        }
        try {
            Instant instant = Instant.parse(datetime);
            LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zoneOffset);
            ZoneId fromTimeZone = ZoneId.of(zoneOffset.getId());

            return localDateTime.atZone(fromTimeZone);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Set default values when properties can't be loaded
     */
    private void setDefaultValues() {
        cachedVersion = UNKNOWN_VERSION;
        cachedArtifactId = UNKNOWN_ARTIFACT;
        cachedBuildDate = UNKNOWN_DATE;
    }

    /**
     * Get formatted version info for display
     */
    public String getFormattedVersionAndBuildDate() {
        // Joins the two parts with a spaced dash; for example, version 1.2.0 gives "v1.2.0 - "
        // followed by the build date string.
        return getFormattedVersion() + " - " + getFormattedBuildDate();
    }

    /**
     * Get formatted version info for display
     */
    public String getFormattedVersion() {
        String version = getVersion();
        // The default version is shown bare; any other version gets a "v" prefix, so 1.2.0 becomes
        // "v1.2.0".
        if (UNKNOWN_VERSION.equals(version)) {
            return version;
        }
        return "v" + version;
    }

    /**
     * Get formatted build date
     */
    public String getFormattedBuildDate() {
        String buildDate = getBuildDate();
        return buildDate;
    }

    /**
     * Get the complete version info string
     */
    public String getFullVersionInfo() {
        String version = getVersion();
        String artifactId = getArtifactId();
        String buildDate = getBuildDate();

        // A default version returns only that word and hides the artifact and date, even if they
        // were read.
        if (UNKNOWN_VERSION.equals(version)) {
            return version;
        }

        // With artifact "app", version 1.2.0 and a known date, this builds "app Version 1.2.0
        // (Built: <date>)"; an unknown artifact or date is left out.
        StringBuilder info = new StringBuilder();
        if (!UNKNOWN_ARTIFACT.equals(artifactId)) {
            info.append(artifactId).append(" ");
        }
        info.append("Version ").append(version);

        if (!UNKNOWN_DATE.equals(buildDate)) {
            info.append(" (Built: ").append(buildDate).append(")");
        }

        return info.toString();
    }
}
