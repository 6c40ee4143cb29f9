/*
 * Immutable record of one role a user holds, either directly or through a named group.
 */
package be.tallenex.vaadincommon.core.dto;

public record EffectiveRoleEntryDTO(String roleName, boolean isDirect, String groupName) {}
