package be.tallenex.vaadincommon.core.collaboration;

import be.tallenex.vaadincommon.core.util.StringUtil;

import com.vaadin.flow.component.avatar.AvatarGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared presence indicator, fed with the participant list.
 * <p>
 * The local user is filtered out: the bar shows who else is here, not yourself. One avatar per
 * account user, so a user with two contributing windows is one presence. Hidden when empty.
 */
public class CollaborationPresenceBar extends AvatarGroup {
	public CollaborationPresenceBar() {
		// Beyond five avatars, the group shows an overflow indicator.
		setMaxItemsVisible(5);
		addClassName("vc-collaboration-presence");
	}

	public void setParticipants(List<CollaborationParticipant> participants, Long selfAccountUserId) {
		Map<Long, AvatarGroupItem> byUser = new LinkedHashMap<>();

		for (CollaborationParticipant participant : participants) {
			Long userId = participant.getAccountUserId();

			// Participants without an account user are never shown. The first participant per user
			// wins, and the LinkedHashMap keeps list order.
			if (userId == null || userId.equals(selfAccountUserId) || byUser.containsKey(userId)) {
				continue;
			}

			byUser.put(userId, new AvatarGroupItem(StringUtil.cleanDisplayName(participant.getDisplayName())));
		}

		// Replaces all items on each call rather than merging.
		setItems(List.copyOf(byUser.values()));
		setVisible(!byUser.isEmpty());
	}
}
