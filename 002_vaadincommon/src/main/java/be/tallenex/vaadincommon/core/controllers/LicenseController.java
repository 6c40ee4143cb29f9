/*
 * Serves a read-only HTTP endpoint under /api/licenses that returns the active subscription
 * formulas; the controller gets its SubscriptionFormulaService through constructor injection and
 * passes each request straight to it.
 */
package be.tallenex.vaadincommon.core.controllers;

import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/licenses")
public class LicenseController {

    private final SubscriptionFormulaService subscriptionFormulaService;

    public LicenseController(SubscriptionFormulaService subscriptionFormulaService) {
        this.subscriptionFormulaService = subscriptionFormulaService;
    }

    @GetMapping("/formulas")
    @ResponseBody
    public List<SubscriptionFormula> getSubscriptionFormulas() {
        return subscriptionFormulaService.findAllActive();
    }
}
