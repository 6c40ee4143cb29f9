/*
 * Translates a Role through I18NProvider using the key "role." followed by role.name().
 */
package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.data.Role;

import com.vaadin.flow.i18n.I18NProvider;

public class CoreTranslationUtil {

	public static String translate(Role role) {
		return I18NProvider.translate("role."+role.name());
	}

}
