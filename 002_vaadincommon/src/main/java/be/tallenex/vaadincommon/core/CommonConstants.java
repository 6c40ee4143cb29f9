package be.tallenex.vaadincommon.core;

import java.util.List;
import java.util.Set;

/**
 * Constants shared across the library.
 */
public final class CommonConstants {

	private CommonConstants() {
	}

	/**
	 * Configuration option scopes.
	 */
	public static final class ConfigOptionScope {
		/**
		 * The scopes that belong to the signed-in member rather than to the account: they are
		 * skipped when values are resolved without a session.
		 */
		public static final Set<String> SESSION_SCOPES = Set.of("USER", "ACCOUNT_USER_GROUP", "ACCOUNT_USER");

		private ConfigOptionScope() {
		}
	}

	/**
	 * The inheritance order of the configuration scopes, from the widest (APPLICATION, index 0) to
	 * the narrowest (ACCOUNT_USER). A scope inherits from the scopes with a lower index.
	 */
	public static final class ConfigOptionScopeOrder {
		private static final List<String> ORDER = List.of("APPLICATION", "ACCOUNT", "USER", "ACCOUNT_USER_GROUP", "ACCOUNT_USER");

		private ConfigOptionScopeOrder() {
		}

		/**
		 * Null for an unknown scope.
		 */
		public static Integer getIndex(String scope) {
			int index = ORDER.indexOf(scope);
			return index < 0 ? null : index;
		}

		/**
		 * Throws IndexOutOfBoundsException outside 0..4.
		 */
		public static String getScopeByIndex(int index) {
			return ORDER.get(index);
		}
	}
}
