/*
 * Builds a horizontal card with an optional icon column on the left and a description column that
 * fills the rest. The description stacks header rows, smaller rows and any extra components. Each
 * row comes from a Content value, a mutable holder of main text plus an optional right-side text
 * or component.
 */
package be.tallenex.vaadincommon.core.views.cards;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Arrays;

public class CardLayout extends HorizontalLayout {

    /**
     * Null arguments are skipped. Rows run top to bottom in parameter order: title, subtitle and
     * subtitle2 styled "name", then content1 and content2 styled "post", then the extra
     * components.
     */
    public CardLayout(Component icon, Content title, Content subtitle, Content subtitle2, Content content1, Content content2, Component... components) {
        addClassName("card");
        setSpacing(false);
        getThemeList().add("spacing-s");

        VerticalLayout description = new VerticalLayout();
        description.addClassName("description");
        description.setSpacing(false);
        description.setPadding(false);
        description.setSizeFull();

        if (title != null)
            description.add(createTitleLayout(title));

        if (subtitle != null)
            description.add(createTitleLayout(subtitle));

        if (subtitle2 != null)
            description.add(createTitleLayout(subtitle2));

        if (content1 != null)
            description.add(createSmallLayout(content1));

        if (content2 != null)
            description.add(createSmallLayout(content2));

        // Guards against an explicit null varargs array; an empty array adds nothing.
        if (components != null)
            Arrays.stream(components).forEach(description::add);

        // the icon is placed left of the description in its own layout
        if (icon != null) {
            final VerticalLayout verticalLayout = new VerticalLayout(icon);
            verticalLayout.setSizeUndefined();
            verticalLayout.setId("icon-vertical-layout");
            verticalLayout.setPadding(false);
            verticalLayout.setSpacing(false);

            icon.addClassName("upcoming-item-icon");
            // Added before the description, so the icon column comes first, on the left.
            add(verticalLayout);
        }

        // Grow factor 1 lets the description take the width the undefined-size icon column leaves.
        setFlexGrow(1, description);
        add(description);
    }

    private Component createTitleLayout(Content title) {
        return createLayout(title, "name");
    }

    private Component createSmallLayout(Content title) {
        return createLayout(title, "post");
    }

    private Component createLayout(Content title, String className) {
        HorizontalLayout header = new HorizontalLayout();
        header.setWidthFull();

        header.addClassName("header");
        header.setSpacing(false);
        header.getThemeList().add("spacing-s");

        Span name = new Span(title.getText());
        name.addClassName(className);
        header.add(name);
        // The main text absorbs spare width, pushing the right-hand element to the row's end.
        header.setFlexGrow(1, name);
        // A right component wins over right text, so with both set the text is never shown. For
        // example, content("Meeting").withRightText("10:00") gives the spans "Meeting" and
        // "10:00", the second with class date.
        if (title.getRightComponent() != null) {
            header.add(title.getRightComponent());
        } else if (title.getRightText() != null) {
            Span date = new Span(title.getRightText());
            date.addClassName("date");
            header.add(date);
        }

        return header;
    }

    public static class Content {
        private String text;
        private String rightText;
        private Component rightComponent;

        public Content(String text) {
            this.text = text;
        }

        /**
         * Mutates this instance and returns it for chaining; a later call overwrites the earlier
         * value.
         */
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
