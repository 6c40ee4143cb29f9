/*
 * Builds a modal, fixed-size dialog that lists each effective role of one account user together
 * with where that role comes from. The constructor loads every entry once from the user service,
 * groups the entries by role name in the order they first appear, and passes each group to
 * buildRoleRow, which renders the role name followed by one badge per source. The content is not
 * refreshed after construction, and an empty result shows a single muted message instead of rows.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.dto.EffectiveRoleEntryDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only dialog that shows the effective role(s) a user holds within an account,
 * distinguishing direct assignments from roles inherited via group membership.
 */
public class EffectiveRolesDialog extends Dialog {

    public EffectiveRolesDialog(UserService userService, Long accountUserId) {
        setModal(true);
        setDraggable(false);
        setResizable(false);
        setWidth("520px");
        setHeaderTitle(Translations.translate("account_user.effective-roles"));

        // Entries are fetched here, during construction, so the dialog shows the data as it was
        // when it was created.
        List<EffectiveRoleEntryDTO> entries = userService.getEffectiveRoleEntries(accountUserId);

        VerticalLayout content = new VerticalLayout();
        content.setPadding(false);
        content.setSpacing(false);
        // Spacing is switched off above, so this style alone sets the fixed 0.5rem gap between
        // rows.
        content.getStyle().set("gap", "0.5rem");

        if (entries.isEmpty()) {
            Span none = new Span(Translations.translate("account_user.effective-roles.none"));
            none.getStyle()
                    .set("color", "var(--vaadin-text-color-secondary)")
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
            content.add(none);
        } else {
            // Build a map: role name → list of sources (direct badge or group badge(s))
            Map<String, List<EffectiveRoleEntryDTO>> byRole = new LinkedHashMap<>();
            // The LinkedHashMap keeps roles in first-seen order. For example, entries [ADMIN
            // direct, USER via G1, ADMIN via G2] give two rows: ADMIN with a user badge and a "G2"
            // group badge, then USER with a "G1" group badge.
            entries.forEach(e -> byRole.computeIfAbsent(e.roleName(), k -> new ArrayList<>()).add(e));

            byRole.forEach((roleName, sources) -> content.add(buildRoleRow(roleName, sources)));
        }

        add(content);

        // The footer button only closes the dialog, because the dialog changes no data.
        Button closeButton = new Button(Translations.translate("view.cancel"), e -> close());
        closeButton.addThemeVariants(ButtonVariant.TERTIARY);
        getFooter().add(closeButton);
    }

    private HorizontalLayout buildRoleRow(String roleName, List<EffectiveRoleEntryDTO> sources) {
        HorizontalLayout row = new HorizontalLayout();
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        row.setSpacing(true);
        row.setPadding(false);
        row.setWidthFull();

        Span roleLabel = new Span(roleName);
        // flex 1 lets the label take all free width, which pushes the badges to the right edge of
        // the row.
        roleLabel.getStyle()
                .set("flex", "1")
                .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        row.add(roleLabel);

        for (EffectiveRoleEntryDTO entry : sources) {
            Span badge;
            // Only direct entries get the primary pill. Every other entry is shown as
            // group-derived, with its groupName appended after a colon in a contrast pill.
            if (entry.isDirect()) {
                badge = new Span(Translations.translate("account_user.effective-roles.source.user"));
                badge.getElement().getThemeList().add("badge primary pill");
            } else {
                badge = new Span(Translations.translate("account_user.effective-roles.source.group")
                        + ": " + entry.groupName());
                badge.getElement().getThemeList().add("badge contrast pill");
            }
            row.add(badge);
        }

        return row;
    }
}
