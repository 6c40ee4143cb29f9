package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.dto.EffectivePermissionEntryDTO;
import be.tallenex.vaadincommon.core.dto.EffectivePermissionsDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;
import be.tallenex.vaadincommon.core.util.NameOrder;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;

import java.util.List;

/**
 * Read-only popup showing the effective permissions. Every active permission is listed with the role(s)
 * conferring it, plus a separate inactive section whose entries each carry a reason (not on offer / outside
 * own licence) and the source role(s). The same popup serves the read-only group view.
 *
 * <p>Each source is rendered as a pill: group-attributed sources show the group with its role; other
 * sources show the bare role in the group view and a user-source label otherwise. A direct source is
 * primary, a group source (or any source in the group view) contrast.
 */
public class EffectivePermissionsDialog extends ResponsiveDialog
{
    /**
     * Every row gets ROW_CLASS. Inactive rows also get INACTIVE_ROW_CLASS, so styles can build on
     * the base row.
     */
    static final String ROW_CLASS = "effective-permission";
    static final String INACTIVE_ROW_CLASS = "effective-permission--inactive";

    private final boolean ofGroup;

    public EffectivePermissionsDialog(EffectivePermissionsDTO permissions, boolean ofGroup)
    {
        super(Translations.translate("account_user.effective-permissions"), 600, null);
        this.ofGroup = ofGroup;

        Div content = new Div();
        content.addClassName("effective-permissions");

        // The login-blocked and administrator notes come before any permission rows, and both may
        // appear.
        if (!permissions.loginAllowed())
        {
            content.add(note(Translations.translate("account_user.effective-permissions.login-blocked")));
        }
        if (permissions.administrator())
        {
            content.add(note(Translations.translate("account_user.effective-permissions.administrator")));
        }

        List<EffectivePermissionEntryDTO> active = byName(permissions, true);
        List<EffectivePermissionEntryDTO> inactive = byName(permissions, false);

        // The "none" text appears only when both lists are empty. Active rows follow it with no
        // heading of their own.
        if (active.isEmpty() && inactive.isEmpty())
        {
            content.add(secondary(Translations.translate("account_user.effective-permissions.none")));
        }
        active.forEach(entry -> content.add(row(entry)));

        // The inactive heading and its rows are added only when at least one inactive entry
        // exists.
        if (!inactive.isEmpty())
        {
            H4 inactiveTitle = new H4(Translations.translate("account_user.effective-permissions.inactive"));
            inactiveTitle.addClassName("effective-permissions__title");
            content.add(inactiveTitle);
            inactive.forEach(entry -> content.add(row(entry)));
        }

        setContent(content);
        addRightFooterComponent(new Button(Translations.translate("common.close"), e -> close()));
    }

    /** All entries of a kind (active or inactive), sorted by localized permission name. */
    static List<EffectivePermissionEntryDTO> byName(EffectivePermissionsDTO permissions, boolean active)
    {
        // The order follows the translated permission name, so it can differ between languages.
        return permissions.entries().stream()
            .filter(e -> e.active() == active)
            .sorted(NameOrder.byName(e -> Translations.translatePermission(e.permission())))
            .toList();
    }

    /** The pill text: a group label for group-attributed sources, otherwise the role. */
    static String sourceLabel(EffectivePermissionEntryDTO.Source source, boolean ofGroup)
    {
        // A group name takes precedence whether or not this is the group view.
        if (source.groupName() != null)
            return Translations.translate("account_user.effective-permissions.source.group", source.groupName(), source.roleName());
        return ofGroup ? source.roleName()
            : Translations.translate("account_user.effective-permissions.source.user", source.roleName());
    }

    static String reasonKey(EffectivePermissionEntryDTO.InactiveReason reason)
    {
        // A switch expression over the enum with no default, so adding a constant breaks
        // compilation until a key is mapped. A null reason throws NullPointerException.
        return switch (reason)
        {
            case NOT_ON_OFFER -> "account_user.effective-permissions.reason.not-on-offer";
            case OUTSIDE_OWN_LICENCE -> "account_user.effective-permissions.reason.outside-own-licence";
        };
    }

    private Div row(EffectivePermissionEntryDTO entry)
    {
        Div row = new Div();
        row.addClassName(ROW_CLASS);

        Div label = new Div(new Span(Translations.translatePermission(entry.permission())));
        label.addClassName("effective-permission__label");
        if (!entry.active())
        {
            row.addClassName(INACTIVE_ROW_CLASS);
            label.add(secondary(Translations.translate(reasonKey(entry.inactiveReason()))));
        }
        row.add(label);

        entry.sources().forEach(source ->
        {
            Span badge = new Span(sourceLabel(source, ofGroup));
            // Only a source without a group, outside the group view, counts as direct and gets the
            // primary theme.
            boolean direct = source.groupName() == null && !ofGroup;
            badge.getElement().getThemeList().add(direct ? "badge primary pill" : "badge contrast pill");
            row.add(badge);
        });
        return row;
    }

    private static Span note(String text)
    {
        Span note = new Span(text);
        note.addClassName("effective-permissions__note");
        note.getElement().getThemeList().add("badge");
        return note;
    }

    private static Span secondary(String text)
    {
        Span span = new Span(text);
        span.addClassName("effective-permissions__secondary");
        return span;
    }
}
