/*
 * An AppLayout with no added content, open to anonymous users.
 */
package be.tallenex.vaadincommon.core.views;

import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@AnonymousAllowed
public class EmptyLayout extends AppLayout {

}
