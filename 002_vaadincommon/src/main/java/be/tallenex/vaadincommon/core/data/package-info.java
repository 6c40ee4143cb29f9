/**
 * Spring's NonNullApi makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package be.tallenex.vaadincommon.core.data;

import org.springframework.lang.NonNullApi;
