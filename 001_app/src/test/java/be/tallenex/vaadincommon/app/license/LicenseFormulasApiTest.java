/*
 * Creates two formulas in the active configuration and deactivates one. It then calls the endpoint
 * through MockMvc with the Spring Security filter chain and checks, by name, that only the active
 * one is listed. The random suffix keeps both names specific, because formulas from other tests
 * may also appear in the answer. The listed formula is deactivated at the end so it does not show
 * up in later answers.
 */
package be.tallenex.vaadincommon.app.license;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;

import jakarta.servlet.Filter;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** GET /api/licenses/formulas answers the active formulas of the active configuration, through the security filters. */
class LicenseFormulasApiTest extends AppTestBase {

    @Autowired
    WebApplicationContext web;
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter securityFilters;
    @Autowired
    SubscriptionConfigurationService configurationService;
    @Autowired
    SubscriptionFormulaService formulaService;

    @Test
    void answersTheActiveFormulas() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        SubscriptionFormula active = formula("Listed " + suffix);
        SubscriptionFormula inactive = formula("Unlisted " + suffix);
        formulaService.deactivate(inactive);

        // The request carries no login, so the endpoint must answer 200 to anonymous callers.
        // "$[*].name" collects the name of every array element, and hasItem checks membership
        // only, so other active formulas may be listed too.
        MockMvcBuilders.webAppContextSetup(web).addFilters(securityFilters).build()
                .perform(get("/api/licenses/formulas"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].name", hasItem(active.getName())))
                .andExpect(jsonPath("$[*].name", not(hasItem(inactive.getName()))));

        formulaService.deactivate(active);
    }

    /**
     * The formula is created, attached to the active configuration, and saved again; only formulas
     * of that configuration are expected in the answer.
     */
    private SubscriptionFormula formula(String name) {
        SubscriptionFormula formula = formulaService.createSubscriptionFormula(name, "Listed by the API", new BigDecimal("25.00"), 1);
        formula.setSubscriptionConfiguration(configurationService.getActiveConfiguration().orElseThrow());
        return formulaService.save(formula);
    }
}
