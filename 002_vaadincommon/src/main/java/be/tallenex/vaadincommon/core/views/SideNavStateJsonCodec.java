package be.tallenex.vaadincommon.core.views;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Encodes and decodes the side-nav UI-state blob: the {@link MenuGroup} expansion map under {@code groups}
 * ({@code MenuGroup} key → expanded) and the drawer state under {@code drawerOpen}. Both fields are optional: an
 * empty {@code groups} map means nothing is remembered yet and a {@code null} {@code drawerOpen} means the drawer
 * state was not written.
 */
public final class SideNavStateJsonCodec {

	private static final Logger log = LoggerFactory.getLogger(SideNavStateJsonCodec.class);

	public record SideNavState(Map<String, Boolean> groups, Boolean drawerOpen) {
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private SideNavStateJsonCodec() {
	}

	public static String encode(Map<String, Boolean> groups, Boolean drawerOpen) {
		ObjectNode root = MAPPER.createObjectNode();
		ObjectNode groupsNode = root.putObject("groups");
		// groups must not be null; an empty map still writes an empty "groups" object.
		groups.forEach(groupsNode::put);
		if (drawerOpen != null) {
			// A null drawerOpen is left out, so decode reads it back as null.
			root.put("drawerOpen", drawerOpen.booleanValue());
		}
		return MAPPER.writeValueAsString(root);
	}

	public static Optional<SideNavState> decode(String json) {
		if (json == null || json.isBlank()) {
			return Optional.empty();
		}
		JsonNode root;
		try {
			root = MAPPER.readTree(json);
		} catch (JacksonException e) {
			// An unreadable blob falls back to defaults.
			log.warn("Ignoring unreadable side-nav state: {}", e.getMessage());
			return Optional.empty();
		}
		// Valid JSON that is not an object, such as an array, is treated like a missing blob.
		if (!root.isObject()) {
			return Optional.empty();
		}
		Map<String, Boolean> groups = new LinkedHashMap<>();
		if (root.get("groups") instanceof ObjectNode groupsNode) {
			for (var entry : groupsNode.properties()) {
				// Non-boolean entries are dropped singly; the other groups survive. The
				// LinkedHashMap keeps the stored key order.
				if (entry.getValue().isBoolean()) {
					groups.put(entry.getKey(), entry.getValue().booleanValue());
				}
			}
		}
		Boolean drawerOpen = null;
		JsonNode drawerNode = root.get("drawerOpen");
		// A missing or non-boolean drawerOpen decodes as null.
		if (drawerNode != null && drawerNode.isBoolean()) {
			drawerOpen = drawerNode.booleanValue();
		}
		return Optional.of(new SideNavState(groups, drawerOpen));
	}
}
