/*
 * Builds a mobile list row as a horizontal layout from values read from a provider at
 * construction. An optional icon column comes first, then a description column that takes the
 * remaining width. The description stacks, in a fixed order, the title, two subtitles, two small
 * content lines and any extra components, skipping each one that is null. Each text line comes
 * from a Content and is rendered by createLayout with a CSS class chosen by its role.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

@StyleSheet("context://styles/mobile-template.css")
public class AdvancedMobileTemplate extends HorizontalLayout {

    public AdvancedMobileTemplate(AdvancedMobileTemplateValueProvider valueProvider) {

        // Default spacing is switched off and the smaller spacing-s theme is added instead.
        addClassName("mobile-template");
        setSpacing(false);
        getThemeList().add("spacing-s");

        VerticalLayout description = new VerticalLayout();
        description.setSpacing(false);
        description.setPadding(false);
        description.setSizeFull();

        if (valueProvider.getTitle() != null) {
            description.add(createTitleLayout(valueProvider.getTitle()));
        }
        if (valueProvider.getSubtitle1() != null) {
            description.add(createSubTitleLayout(valueProvider.getSubtitle1()));
        }
        if (valueProvider.getSubtitle2() != null) {
            description.add(createSubTitleLayout(valueProvider.getSubtitle2()));
        }
        if (valueProvider.getContent1() != null) {
            description.add(createSmallLayout(valueProvider.getContent1()));
        }
        if (valueProvider.getContent2() != null) {
            description.add(createSmallLayout(valueProvider.getContent2()));
        }
        if (valueProvider.getComponents() != null) {
            valueProvider.getComponents().forEach(c -> description.add(c));
        }

        // This is added before the description so the icon sits on the left, and the
        // undefined-size wrapper keeps the icon at its natural size.
        if (valueProvider.getIcon() != null) {
            Component icon = valueProvider.getIcon();
            VerticalLayout verticalLayout = new VerticalLayout(icon);
            verticalLayout.setSizeUndefined();
            verticalLayout.setId("icon-vertical-layout");
            verticalLayout.setPadding(false);
            verticalLayout.setSpacing(false);
            icon.addClassName("upcoming-item-icon");
            add(verticalLayout);
        }

        // A flex grow of 1 lets the description fill whatever width the icon leaves.
        setFlexGrow(1, description);
        add(description);

    }

    private Component createTitleLayout(AdvancedMobileTemplate.Content title) {
        return createLayout(title, "title");
    }

    private Component createSubTitleLayout(AdvancedMobileTemplate.Content title) {
        return createLayout(title, "subtitle");
    }

    private Component createSmallLayout(Content title) {
        return createLayout(title, "post");
    }

    /**
     * The left span holds the text with the role class and grows. The right side is the right
     * component if set, otherwise the right text in a span with class "date", otherwise nothing.
     */
    private Component createLayout(Content title, String className) {
        HorizontalLayout header = new HorizontalLayout();
        header.setWidthFull();
        header.addClassName("header");
        header.setSpacing(false);
        header.getThemeList().add("spacing-s");

        Span name = new Span(title.getText());
        name.addClassName(className);
        header.add(name);
        header.setFlexGrow(1, name);
        if (title.getRightComponent() != null) {
            header.add(title.getRightComponent());
        } else if (title.getRightText() != null) {
            Span date = new Span(title.getRightText());
            date.addClassName("date");
            header.add(date);
        }
        return header;
    }

    /**
     * Mutable text holder built fluently: content("A").withRightText("B") gives a line with A and
     * B at the right. If both right values are set, only the component is shown.
     */
    public static class Content {

        private String text;
        private String rightText;


        private Component rightComponent;

        public Content(String text) {
            this.text = text;
        }

        public Content withRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public static Content content(String text) {
            return new Content(text);
        }

        public String getText() {
            return text;
        }

        public String getRightText() {
            return rightText;
        }

        public Component getRightComponent() {
            return rightComponent;
        }

        public Content withRightComponent(Component rightComponent) {
            this.rightComponent = rightComponent;
            return this;
        }
    }
}
