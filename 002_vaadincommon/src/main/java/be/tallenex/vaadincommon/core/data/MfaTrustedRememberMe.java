/*
 * Stores a remembered-login series as a JPA entity, bound to a username and a creation instant.
 * The series is at most 64 characters and unique across rows, so existsBySeries finds it with a
 * single lookup. Deleting by username, ignoring case, removes all of that user's series together.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "mfa_trusted_remember_me")
public class MfaTrustedRememberMe extends AbstractEntity {

	@Column(nullable = false, unique = true, length = 64)
	private String series;

	@Column(nullable = false)
	private String username;

	private Instant createdAt;

	public String getSeries() {
		return series;
	}

	public String getUsername() {
		return username;
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	public void setSeries(final String series) {
		this.series = series;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public void setCreatedAt(final Instant createdAt) {
		this.createdAt = createdAt;
	}

}
