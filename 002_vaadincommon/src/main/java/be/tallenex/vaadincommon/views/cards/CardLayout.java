/*
 * Renders one card as a horizontal row with an optional icon column on the left and a description
 * column that grows to fill the rest. The description stacks up to three title rows, then up to
 * two smaller rows, then any extra components. Each row is built from a Content value that carries
 * the main text and an optional right-hand text or component, and a null argument just leaves its
 * row out.
 */
package be.tallenex.vaadincommon.views.cards;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Arrays;

public class CardLayout extends HorizontalLayout {

    /**
     * Every argument may be null; rows appear in parameter order, and the icon column is added
     * before the description so it sits to its left.
     */
    public CardLayout(Component icon, Content title, Content subtitle, Content subtitle2, Content content1, Content content2, Component...components) {
        addClassName("card");
        setSpacing(false);
        getThemeList().add("spacing-s");

        VerticalLayout description = new VerticalLayout();
        description.addClassName("description");
        description.setSpacing(false);
        description.setPadding(false);
        description.setSizeFull();

        if (title!=null) {
            description.add(createTitleLayout(title));
        }
        if (subtitle!=null) {
            description.add(createTitleLayout(subtitle));
        }
        if (subtitle2!=null) {
            description.add(createTitleLayout(subtitle2));
        }

        if (content1!=null) {
            description.add(createSmallLayout(content1));
        }
        if (content2!=null) {
            description.add(createSmallLayout(content2));
        }
        // An explicit null array is tolerated; when no varargs are passed the array is empty and
        // nothing is added.
        if (components!=null) {
            Arrays.stream(components).forEach(description::add);
        }

        if(icon!=null) {
            VerticalLayout verticalLayout = new VerticalLayout(icon);
            verticalLayout.setSizeUndefined();
            verticalLayout.setId("icon-vertical-layout");
            verticalLayout.setPadding(false);
            verticalLayout.setSpacing(false);
            // The CSS class goes on the icon itself, not its wrapper, and the wrapper keeps its
            // natural size so only the description stretches.
            icon.addClassName("upcoming-item-icon");
            add(verticalLayout);
        }
        setFlexGrow(1, description);
        add(description);
    }

    private Component createTitleLayout(Content title) {
        return createLayout(title, "name");
    }

    private Component createSmallLayout(Content title) {
        return createLayout(title, "post");
    }

    /**
     * The text span grows to push the right-hand part to the row's end; a right component wins
     * over right text, so when both are set the text is not shown.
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
     * Mutable builder: withRightText and withRightComponent set a field on the same instance and
     * return it for chaining.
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
