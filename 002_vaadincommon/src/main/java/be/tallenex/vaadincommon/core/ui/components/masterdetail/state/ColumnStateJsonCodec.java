package be.tallenex.vaadincommon.core.ui.components.masterdetail.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Pure codec for the column-configuration state of an editable grid — the column order, the
 * saved per-column widths and which columns the user has chosen to show. Owning this shape in
 * one place keeps the write side and the read side from drifting on its naming.
 *
 * <p>This codec only encodes and tolerantly decodes the persisted column model. It never throws
 * on decoding: {@link #decode(String)} returns {@link Optional#empty()} for anything it cannot
 * read, and drops malformed entries rather than failing the whole payload.
 */
public final class ColumnStateJsonCodec {

    private static final Logger log = LoggerFactory.getLogger(ColumnStateJsonCodec.class);

    /**
     * The decoded column-configuration state: the column {@code order}, the saved per-column
     * {@code widths} (keyed by column key) and the ordered {@code shown} visibility map.
     */
    public record ColumnState(List<String> order, Map<String, String> widths,
                              Map<String, Boolean> shown) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ColumnStateJsonCodec() {
    }

    /**
     * Serialise a column {@code order} and saved per-column {@code widths} to a compact JSON
     * object — {@code {"order":[…],"widths":{columnKey:width},"shown":{}}} — with an empty
     * visibility map.
     *
     * @param order  column keys in display order
     * @param widths column key → CSS width to restore
     * @return the JSON payload to persist
     */
    public static String encode(List<String> order, Map<String, String> widths) {
        // The two-argument form always writes an empty "shown" object, so re-encoding with it
        // drops any visibility toggles stored earlier.
        return encode(order, widths, Map.of());
    }

    /**
     * Serialise a column {@code order}, saved per-column {@code widths} and the ordered
     * {@code shown} visibility map to a compact JSON object —
     * {@code {"order":[…],"widths":{columnKey:width},"shown":{columnKey:visible}}}. The
     * {@code shown} map is the explicit per-column visibility toggle set, so a column the user
     * hid is present with {@code false} (and one they restored with {@code true}). A legacy
     * document without a {@code shown} object decodes to an empty map.
     *
     * @param order  column keys in display order
     * @param widths column key → CSS width to restore
     * @param shown  column key → its visibility toggle, in display order
     * @return the JSON payload to persist
     */
    public static String encode(List<String> order, Map<String, String> widths,
                                Map<String, Boolean> shown) {
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode orderNode = root.putArray("order");
        // Keys are appended exactly as given, duplicates included. Decode keeps them the same way,
        // so the list round-trips unchanged.
        order.forEach(orderNode::add);

        ObjectNode widthsNode = root.putObject("widths");
        // Entries are written in the map's iteration order. A LinkedHashMap keeps display order
        // through the round-trip, and a HashMap does not.
        widths.forEach(widthsNode::put);

        ObjectNode shownNode = root.putObject("shown");
        shown.forEach(shownNode::put);

        return MAPPER.writeValueAsString(root);
    }

    /**
     * Decode the persisted column-state payload, tolerating any malformed content: a blank,
     * null or unreadable payload — or one whose root is not a JSON object — yields
     * {@link Optional#empty()}, and malformed entries are dropped rather than failing the
     * whole payload. A legacy document that carries only {@code order} and {@code widths}
     * (no {@code shown} object) still decodes — its {@code shown} map is simply empty.
     *
     * @param json the persisted payload, possibly null or a legacy/partial document
     * @return the decoded column state, or empty when nothing usable was found
     */
    public static Optional<ColumnState> decode(String json) {
        // Null or blank means nothing has been saved, so this returns empty without logging a
        // warning.
        if (json == null || json.isBlank()) {
            return Optional.empty();
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (JacksonException e) {
            // Only the message is logged, so a corrupt stored value costs one warning line and
            // never an exception.
            log.warn("Ignoring unreadable column state: {}", e.getMessage());
            return Optional.empty();
        }
        // Valid JSON with a non-object root still yields empty. For example "[]" or "42" parses
        // but carries no column state.
        if (!root.isObject()) {
            return Optional.empty();
        }

        List<String> order = new ArrayList<>();
        // The pattern match is false both when "order" is missing (get returns null) and when it
        // has the wrong type. Either case leaves the order empty instead of failing.
        if (root.get("order") instanceof ArrayNode orderNode) {
            for (JsonNode item : orderNode) {
                // Non-text items are skipped one by one, so ["a",1,null,"b"] decodes to [a, b].
                if (item.isTextual()) {
                    order.add(item.stringValue());
                }
            }
        }

        Map<String, String> widths = new LinkedHashMap<>();
        if (root.get("widths") instanceof ObjectNode widthsNode) {
            for (Map.Entry<String, JsonNode> entry : widthsNode.properties()) {
                // Only string widths survive. "120px" is kept, while a bare number 120 is dropped.
                if (entry.getValue().isTextual()) {
                    widths.put(entry.getKey(), entry.getValue().stringValue());
                }
            }
        }

        Map<String, Boolean> shown = new LinkedHashMap<>();
        if (root.get("shown") instanceof ObjectNode shownNode) {
            for (Map.Entry<String, JsonNode> entry : shownNode.properties()) {
                // Only JSON booleans count. The string "true" is dropped, so that column has no
                // toggle.
                if (entry.getValue().isBoolean()) {
                    shown.put(entry.getKey(), entry.getValue().booleanValue());
                }
            }
        }

        // This is present even when every part is empty, e.g. "{}" gives an empty order, widths
        // and shown. An empty Optional therefore means "unreadable", not "no columns".
        return Optional.of(new ColumnState(order, widths, shown));
    }
}
