package be.tallenex.vaadincommon.core.data;

import java.util.Objects;

/**
 * A license line of an account. Licenses of the same user group (or without a
 * group) share a line, while a license that opens a new line always stands
 * alone.
 */
public record LicenseLine(UserGroup group, boolean opensNewLine) {

	/**
	 * A license that opens a new line drops its group, so its line equals newLine().
	 */
	public static LicenseLine of(License license) {
		return license.isOpeningNewLine() ? newLine() : new LicenseLine(license.getUserGroup(), false);
	}

	public static LicenseLine withoutGroup() {
		return new LicenseLine(null, false);
	}

	public static LicenseLine inGroup(UserGroup group) {
		return new LicenseLine(group, false);
	}

	public static LicenseLine newLine() {
		return new LicenseLine(null, true);
	}

	public Long groupId() {
		return group == null ? null : group.getId();
	}

	/**
	 * A new line contains no license, not even the one it was made from. Otherwise groups match by
	 * id, and a null id matches only licenses without a group.
	 */
	public boolean contains(License license) {
		if (opensNewLine || license.isOpeningNewLine()) {
			return false;
		}
		Long licenceGroupId = license.getUserGroup() == null ? null : license.getUserGroup().getId();

		return Objects.equals(groupId(), licenceGroupId);
	}

}
