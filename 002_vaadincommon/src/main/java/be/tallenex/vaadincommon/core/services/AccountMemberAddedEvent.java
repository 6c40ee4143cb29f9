package be.tallenex.vaadincommon.core.services;

/** A user became a member of an account. */
public record AccountMemberAddedEvent(Long accountId, Long accountUserId) {
}
