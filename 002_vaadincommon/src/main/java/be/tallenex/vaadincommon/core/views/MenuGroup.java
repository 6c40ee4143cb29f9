package be.tallenex.vaadincommon.core.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a navigation view as belonging to a collapsible side-nav menu group.
 * <p>
 * Each group gets a stable key ({@link #value()}) used to persist its expanded/collapsed state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MenuGroup {

	/**
	 * The stable group key. It is the persistence key for the group's expanded/collapsed state.
	 */
    String value();

	/**
	 * Relative display order of the group.
	 */
    double order() default Double.MAX_VALUE;

	/**
	 * Optional icon. Empty leaves the group anchor icon-less.
	 */
    String icon() default "";

	/**
	 * Initial expanded state when no persisted state exists for {@link #value()}. Defaults to {@code true}.
	 */
    boolean expanded() default true;
}
