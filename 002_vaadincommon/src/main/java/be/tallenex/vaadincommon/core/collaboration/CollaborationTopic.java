package be.tallenex.vaadincommon.core.collaboration;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a collaboration topic: a name plus an optional scope discriminator, scoped to an
 * account.
 * <p>
 * {@code scopeKey} is part of the topic's identity ({@link #equals}, {@link #hashCode},
 * {@link #toString}).
 */
public class CollaborationTopic implements Serializable {
	private final Long accountId;
	private final String name;
	private final String scopeKey;

	private CollaborationTopic(Long accountId, String name, String scopeKey) {
		// A null account or name throws at construction, including when a message rebuilds its
		// topic.
		this.accountId = Objects.requireNonNull(accountId, "accountId");
		this.name = Objects.requireNonNull(name, "name");
		// The scope may be null, so of(account, name) equals of(account, name, null) and differs
		// from any non-null scope.
		this.scopeKey = scopeKey;
	}

	/** A topic with no scope discriminator. */
	public static CollaborationTopic of(Long accountId, String name) {
		return new CollaborationTopic(accountId, name, null);
	}

	/** A topic of {@code name} discriminated by {@code scopeKey}. */
	public static CollaborationTopic of(Long accountId, String name, String scopeKey) {
		return new CollaborationTopic(accountId, name, scopeKey);
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getName() {
		return name;
	}

	public String getScopeKey() {
		return scopeKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof CollaborationTopic that)) {
			return false;
		}

		// The broadcaster keys its subscription and roster maps by this equality.
		return Objects.equals(accountId, that.accountId)
				&& Objects.equals(name, that.name)
				&& Objects.equals(scopeKey, that.scopeKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, name, scopeKey);
	}

	@Override
	public String toString() {
		return "CollaborationTopic{account=" + accountId + ", name=" + name + ", scope=" + scopeKey + "}";
	}
}
