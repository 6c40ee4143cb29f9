/*
 * Records as a JPA entity that a user dismissed the MFA reminder, and when. The unique user id
 * column allows at most one row per user, which lets the repository's existsByUserId serve as a
 * yes/no check.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "mfa_reminder_dismissal")
public class MfaReminderDismissal extends AbstractEntity {

	@Column(nullable = false, unique = true)
	private Long userId;

	private Instant dismissedAt;

	public Long getUserId() {
		return userId;
	}

	public Instant getDismissedAt() {
		return dismissedAt;
	}

	public void setUserId(final Long userId) {
		this.userId = userId;
	}

	public void setDismissedAt(final Instant dismissedAt) {
		this.dismissedAt = dismissedAt;
	}

}
