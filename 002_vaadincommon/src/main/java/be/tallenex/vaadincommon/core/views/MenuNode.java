package be.tallenex.vaadincommon.core.views;

import com.vaadin.flow.server.menu.MenuEntry;

/** One sidenav slot to render: a top-level entry (no groupKey) or a group of children. */
record MenuNode(double order, MenuEntry entry, String groupKey) {
}
