/*
 * Collects up to three components through setters and, in asComponent, stacks them into a vertical
 * layout with no spacing, margin or padding: an optional header, then a content area that scrolls
 * vertically and takes the spare height, then an optional footer.
 */
package be.tallenex.vaadincommon.ui.components.editor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class EditorLayout {
  private Component headerComponent;
  private Component contentComponent;
  private Component buttonsComponent;

  public void setHeaderComponent(Component headerComponent) {
    this.headerComponent = headerComponent;
  }

  public void setContentComponent(Component contentComponent) {
    this.contentComponent = contentComponent;
  }

  public void setFooterComponent(Component buttonsComponent) {
    this.buttonsComponent = buttonsComponent;
  }

  public Component asComponent() {
    VerticalLayout verticalLayout = new VerticalLayout();
    verticalLayout.setSpacing(false);
    verticalLayout.setMargin(false);
    verticalLayout.setPadding(false);

    if (headerComponent != null) {
      verticalLayout.add(headerComponent);
    }
    // The content is wrapped even when it is null, so the growing, scrolling middle area always
    // exists between header and footer.
    var contentLayout =
        contentComponent == null ? new VerticalLayout() : new VerticalLayout(contentComponent);
    contentLayout.getStyle().set("overflow-y", "auto");

    verticalLayout.add(contentLayout);
    verticalLayout.setFlexGrow(1, contentLayout);

    if (buttonsComponent != null) {
      verticalLayout.add(buttonsComponent);
    }
    return verticalLayout;
  }
}
