/*
 * Builds a full-screen overlay that centers a fixed 360px-wide column holding a title heading
 * above a layout supplied by a subclass. The constructor nests these as overlay, then a centered
 * full-size layout, then the wrapper with the title and the subclass layout; setTitle later
 * changes the heading text in place.
 */
package be.tallenex.vaadincommon.views;

import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

@CssImport(value = "/generated/jar-resources/styles/empty-view-with-central-component.css")
public abstract class EmptyViewWithCentralComponent extends Div {

    private H1 titleH1;

    public EmptyViewWithCentralComponent(String title) {
        addClassName("full-screen-overlay");

        Div titleDiv = new Div();
        titleDiv.addClassName("title");
        titleH1 = new H1(title);
        titleH1.addClassName("title");
        titleDiv.add(titleH1);

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setPadding(false);
        wrapper.setSpacing(false);
        wrapper.setWidth("360px");
        wrapper.addClassName("overlay-form");
        wrapper.add(titleDiv);

        // createComponent runs inside the superclass constructor, so an override executes before
        // the subclass's own fields are initialized and must not rely on them; the padding,
        // spacing and alignment it set are overwritten just below.
        VerticalLayout formLayout = createComponent();
        formLayout.setPadding(true);
        formLayout.setSpacing(true);
        formLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        wrapper.add(formLayout);

        VerticalLayout centeredLayout = new VerticalLayout(wrapper);
        centeredLayout.setSizeFull();
        centeredLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        centeredLayout.setAlignItems(FlexComponent.Alignment.CENTER);

        add(centeredLayout);
    }

    public void setTitle(String title) {
        titleH1.setText(title);
    }

    public abstract VerticalLayout createComponent();
}
