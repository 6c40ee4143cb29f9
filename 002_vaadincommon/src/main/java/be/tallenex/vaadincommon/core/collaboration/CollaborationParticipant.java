/*
 * Holds one contributor's id, account user id and display name as a serializable bean. Equality
 * and hashing use only the participant id, so two instances with the same id but different names
 * count as the same contributor. The no-argument constructor leaves every field null.
 */
package be.tallenex.vaadincommon.core.collaboration;

import java.io.Serializable;
import java.util.Objects;

/** A contributor to a collaboration topic. Equality is by participant id. */
public class CollaborationParticipant implements Serializable {
	private String participantId;
	private Long accountUserId;
	private String displayName;

	public CollaborationParticipant() {
	}

	public CollaborationParticipant(String participantId, Long accountUserId, String displayName) {
		this.participantId = participantId;
		this.accountUserId = accountUserId;
		this.displayName = displayName;
	}

	public String getParticipantId() {
		return participantId;
	}

	/**
	 * Subscribing a participant whose id is null assigns a random UUID here, before the id keys
	 * the subscription and roster maps.
	 */
	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public Long getAccountUserId() {
		return accountUserId;
	}

	public void setAccountUserId(Long accountUserId) {
		this.accountUserId = accountUserId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof CollaborationParticipant that)) {
			return false;
		}

		// Two participants whose ids are both null compare equal, because Objects.equals treats
		// two nulls as equal.
		return Objects.equals(participantId, that.participantId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(participantId);
	}
}
