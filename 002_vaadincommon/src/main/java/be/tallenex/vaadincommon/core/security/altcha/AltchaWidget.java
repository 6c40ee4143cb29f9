package be.tallenex.vaadincommon.core.security.altcha;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import tools.jackson.databind.JsonNode;

/**
 * The {@code <altcha-widget>} web component of the npm package {@code altcha} (the bundle with its
 * translations, so it follows the page language): the visitor ticks it and the browser solves the
 * proof-of-work challenge that {@link #setChallenge} gave it. The solved payload is kept on the
 * server until {@link #verifyAndRenew} checks it.
 */
@Tag("altcha-widget")
@NpmPackage(value = "altcha", version = "3.5.0")
@JsModule("altcha/i18n")
public class AltchaWidget extends Component {

    /** The payload of the last solved challenge, or {@code null} while none is solved. */
    private String payload;

    public AltchaWidget() {
        // Every state change carries the payload; only the "verified" state has a solved one.
        getElement().addEventListener("statechange", event -> {
            JsonNode data = event.getEventData();
            payload = "verified".equals(data.path("event.detail.state").asString(null))
                    ? data.path("event.detail.payload").asString(null)
                    : null;
        }).addEventData("event.detail.state").addEventData("event.detail.payload");
    }

    /** Gives the widget the challenge JSON of {@link AltchaService#createChallengeJson()}. */
    public void setChallenge(String challengeJson) {
        getElement().setAttribute("challenge", challengeJson);
    }

    /**
     * Checks the solved payload with the service and then gives the widget a fresh challenge, so a
     * payload is checked only once.
     *
     * @return whether a solved challenge was presented and accepted
     */
    public boolean verifyAndRenew(AltchaService altchaService) {
        String solved = payload;
        payload = null;
        boolean verified = solved != null && altchaService.verify(solved);
        setChallenge(altchaService.createChallengeJson());
        getElement().callJsFunction("reset");
        return verified;
    }
}
