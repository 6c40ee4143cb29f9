/*
 * Stores one MFA recovery code for a user's UserMfa record as a JPA entity. The code is kept in
 * the codeHash column of at most 100 characters. A null usedAt marks a code with no recorded use.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "mfa_recovery_code")
public class MfaRecoveryCode extends AbstractEntity {

	/**
	 * With a non-optional relation and a non-null join column, a code cannot be persisted without
	 * its UserMfa.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "user_mfa_id", nullable = false)
	private UserMfa userMfa;

	@Column(nullable = false, length = 100)
	private String codeHash;

	private Instant usedAt;

	public UserMfa getUserMfa() {
		return userMfa;
	}

	public String getCodeHash() {
		return codeHash;
	}

	public Instant getUsedAt() {
		return usedAt;
	}

	public void setUserMfa(final UserMfa userMfa) {
		this.userMfa = userMfa;
	}

	public void setCodeHash(final String codeHash) {
		this.codeHash = codeHash;
	}

	public void setUsedAt(final Instant usedAt) {
		this.usedAt = usedAt;
	}

}
