/*
 * Spring component implementing LicenseDurationFactory without adding any methods of its own.
 */
package be.tallenex.vaadincommon.core.data;

import org.springframework.stereotype.Component;

@Component
public class DefaultLicenseDurationFactory implements LicenseDurationFactory {
}
