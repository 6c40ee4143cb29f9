package be.tallenex.vaadincommon.core.collaboration;

import java.io.Serializable;

/**
 * Message routed through the {@link CollaborationTransport}: topic-identity fields, a type
 * discriminator, and sender identity. {@link #topic()} rebuilds the topic from those fields.
 */
public class CollaborationMessage implements Serializable {
	private Long accountId;
	private String topicName;
	private String scopeKey;
	private CollaborationMessageType type;
	private String senderParticipantId;
	private Long senderAccountUserId;
	private String senderDisplayName;
	/**
	 * Null for heartbeats and presence messages.
	 */
	private String payload;
	/**
	 * Marks a broadcaster-generated PRESENCE_JOIN echo (replaying an existing contributor to a
	 * newly-arrived participant) as opposed to an original announcement. An echoed message is
	 * never re-echoed, which would otherwise loop between nodes.
	 */
	private boolean echo;

	/**
	 * Only topic identity and type are set here. Sender fields and payload are left to the caller,
	 * and echo starts false.
	 */
	public static CollaborationMessage forTopic(CollaborationTopic topic, CollaborationMessageType type) {
		CollaborationMessage message = new CollaborationMessage();
		message.accountId = topic.getAccountId();
		message.topicName = topic.getName();
		message.scopeKey = topic.getScopeKey();
		message.type = type;
		return message;
	}

	/**
	 * Builds a new topic on each call, equal to the one the message was made from because topic
	 * equality uses the same three fields. Throws if accountId or topicName is null.
	 */
	public CollaborationTopic topic() {
		return CollaborationTopic.of(accountId, topicName, scopeKey);
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getScopeKey() {
		return scopeKey;
	}

	public void setScopeKey(String scopeKey) {
		this.scopeKey = scopeKey;
	}

	public CollaborationMessageType getType() {
		return type;
	}

	public void setType(CollaborationMessageType type) {
		this.type = type;
	}

	public String getSenderParticipantId() {
		return senderParticipantId;
	}

	public void setSenderParticipantId(String senderParticipantId) {
		this.senderParticipantId = senderParticipantId;
	}

	public Long getSenderAccountUserId() {
		return senderAccountUserId;
	}

	public void setSenderAccountUserId(Long senderAccountUserId) {
		this.senderAccountUserId = senderAccountUserId;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName) {
		this.senderDisplayName = senderDisplayName;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public boolean isEcho() {
		return echo;
	}

	public void setEcho(boolean echo) {
		this.echo = echo;
	}
}
