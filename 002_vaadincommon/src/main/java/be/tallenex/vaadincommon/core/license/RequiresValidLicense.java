package be.tallenex.vaadincommon.core.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so the annotation can be read reflectively from view classes. It applies to
 * types only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresValidLicense {
    /**
     * When true, a valid account-level license suffices for admin access to this view.
     */
    boolean accountLicenceSufficesForAdmin() default false;
}
