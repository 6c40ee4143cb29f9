/*
 * Extends the default sidenav content with a subtitle header showing the account name held in the
 * session context.
 */
package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.session.SessionContext;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Span;

public class DefaultMainLayoutContent extends DefaultLayoutContent implements MainLayoutContent {

    /**
     * Replaced by a new Span on each call that finds an account name; left unchanged when none is
     * found.
     */
    private Span accountName;

    public DefaultMainLayoutContent(ViewAccessChecker viewAccessChecker) {
        super(viewAccessChecker);
    }

    @Override
    public Component createSubTitleComponent() {
        String accountNameText = SessionContext.sessionContext().getAccountName();
        // Without an account name in the session no header is built and null is returned.
        if (accountNameText != null) {
            accountName = new Span();
            accountName.addClassNames("vc-font-semibold", "vc-font-m");
            accountName.setText(accountNameText);

            // Gebruik Header element voor automatische ARIA landmarks
            Header header = new Header(accountName);
            header.addClassName("app-subtitle");
            // Inline flex styling centres the name vertically, with padding counted inside the
            // width.
            header.getStyle()
                    .set("display", "flex")
                    .set("align-items", "center")
                    .set("gap", "0.5rem")
                    .set("padding", "0 0.75rem 0.5rem 0.75rem")
                    .set("box-sizing", "border-box");
            return header;
        }
        return null;
    }
}
