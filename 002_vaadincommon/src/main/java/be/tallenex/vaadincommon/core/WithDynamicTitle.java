/*
 * Gives views a view title from UiUtil and a page title of that title followed by the application
 * title.
 */
package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.util.UiUtil;

import com.vaadin.flow.router.HasDynamicTitle;

public interface WithDynamicTitle extends HasDynamicTitle {
	default String getViewTitle() {
		return UiUtil.getViewTitle(this);
	}

	default String getPageTitle() {
		return CommonAppLayout.getApplicationTitle(getViewTitle());
	}
}
