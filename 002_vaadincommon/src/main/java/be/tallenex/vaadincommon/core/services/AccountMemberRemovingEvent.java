package be.tallenex.vaadincommon.core.services;

/**
 * A user is about to lose their login through membership removal. Published while the membership is
 * still intact, so a listener can read what it protects. {@code removesUser} means the user is
 * removed along with it.
 */
public record AccountMemberRemovingEvent(Long accountId, Long accountUserId, Long userId, boolean removesUser) {
}
