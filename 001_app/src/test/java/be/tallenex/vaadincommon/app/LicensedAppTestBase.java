package be.tallenex.vaadincommon.app;

import org.springframework.test.context.TestPropertySource;

/**
 * AppTestBase with the licence feature switched on (license.enabled, license.required), as a
 * program that sells licences runs: the licence view and the licence checks exist only then. One
 * second Spring context, shared by every class that extends this.
 */
@TestPropertySource(properties = {"license.enabled=true", "license.required=true"})
public abstract class LicensedAppTestBase extends AppTestBase {
}
