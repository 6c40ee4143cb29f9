package be.tallenex.vaadincommon.core.branding;

import be.tallenex.vaadincommon.core.ApplicationContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Resolves the {@link Branding}. The name is {@code application.branding.name}, or the title of the
 * {@link ApplicationContext} when that property is blank; the icon is the URL in
 * {@code application.branding.icon} (for example an image under {@code /branding/}), or
 * {@code null} when that property is blank.
 */
@Component
public class BrandingResolver {

    private final ApplicationContext applicationContext;
    private final String name;
    private final String icon;

    public BrandingResolver(ApplicationContext applicationContext,
                            @Value("${application.branding.name:}") String name,
                            @Value("${application.branding.icon:}") String icon) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.icon = icon;
    }

    public Branding resolve() {
        return new Branding(resolveName(), resolveIcon());
    }

    public String resolveName() {
        // Read on every call: the applications set the title while starting up.
        return name == null || name.isBlank() ? applicationContext.getTitle() : name;
    }

    public String resolveIcon() {
        return icon == null || icon.isBlank() ? null : icon;
    }
}
