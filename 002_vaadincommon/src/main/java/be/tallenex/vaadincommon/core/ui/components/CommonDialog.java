/*
 * Dialog with a fixed header of title and close button, a scrollable content area and an optional
 * footer, all stacked in one vertical layout. Content goes into contentLayout through setContent.
 * The footer is either one custom component from setFooter or a lazily attached three-part default
 * footer filled by the add*FooterComponent methods, never both. The close button hands off to
 * registered DialogCloseActionEvent listeners and closes the dialog itself only when there are
 * none.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Collection;

import org.vaadin.lineawesome.LineAwesomeIcon;

@StyleSheet("context://styles/common-dialog/common-dialog.css")
public class CommonDialog extends Dialog {

    private final HorizontalLayout defaultFooterLayout;
    private final HorizontalLayout leftFooterLayout;
    private final HorizontalLayout centerFooterLayout;
    private final HorizontalLayout rightFooterLayout;
    private VerticalLayout dialogLayout;
    private VerticalLayout contentLayout;
    /**
     * Pixel max width that restore applies again; until it is set, no max width is applied here.
     */
    private Integer contentWidth;
    /**
     * The footer currently attached; null until setFooter or the first add*FooterComponent call.
     */
    private Component footer;
    private H3 titleComponent;
    private final HorizontalLayout headerLayout;

    public CommonDialog(String title) {
        setClassName("common-dialog");
        this.titleComponent = new H3(title);
        // The intersection cast makes the lambda Serializable, since Vaadin may serialize
        // components with the session; the shortcut command below uses the same cast.
        Button closeButton = new Button(LineAwesomeIcon.TIMES_SOLID.create(), (ComponentEventListener<ClickEvent<Button>>&Serializable) event -> handlerCloseEvent(event));
        closeButton.addClassName("close-button");
        closeButton.addThemeVariants(ButtonVariant.TERTIARY);
        this.headerLayout = new HorizontalLayout(titleComponent, closeButton);
        this.headerLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        this.headerLayout.setWidthFull();
        this.headerLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        this.headerLayout.getStyle().set("border-bottom", "1px solid #ccc").set("padding","5px 10px");
        this.contentLayout = new VerticalLayout();
        // The content scrolls vertically, and the flex grow set on it below gives it the height
        // left over by the header and footer.
        this.contentLayout.getStyle().set("overflow-y","auto");

        this.dialogLayout = new VerticalLayout(headerLayout,contentLayout);
        this.dialogLayout.setPadding(false);
        this.dialogLayout.setSpacing(false);
        this.dialogLayout.getStyle().set("padding","0px");
        this.dialogLayout.setSizeFull();
        this.dialogLayout.setFlexGrow(1,contentLayout);

        {
            this.leftFooterLayout=new HorizontalLayout();
            this.leftFooterLayout.setPadding(false);

            this.centerFooterLayout=new HorizontalLayout();
            this.centerFooterLayout.setPadding(false);

            this.rightFooterLayout=new HorizontalLayout();
            this.rightFooterLayout.setPadding(false);
            // Built eagerly but attached only on first use, through ensureDefaultFooterLayout.
            defaultFooterLayout=new HorizontalLayout(leftFooterLayout,centerFooterLayout,rightFooterLayout);
            defaultFooterLayout.setWidthFull();
            defaultFooterLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
            defaultFooterLayout.getStyle().set("border-top", "1px solid #ccc").set("padding","5px 10px");

        }
        super.add(dialogLayout);
    }

    /**
     * When listeners exist, each receives its own event marked as coming from the client, and the
     * dialog stays open unless a listener closes it. With none, the dialog simply closes.
     */
    private void handlerCloseEvent(ClickEvent<Button> event) {
        Collection<ComponentEventListener<?>> closeListeners = (Collection<ComponentEventListener<?>>) getListeners(DialogCloseActionEvent.class);
        if (!closeListeners.isEmpty()) {
            for (ComponentEventListener<?> listener : closeListeners) {
                DialogCloseActionEvent dialogCloseActionEvent = new DialogCloseActionEvent(this, true);
                ((ComponentEventListener<DialogCloseActionEvent>) listener).onComponentEvent(dialogCloseActionEvent);
            }
        } else {
            this.close();
        }
    }

    public void setTitle(String title) {
        titleComponent.setText(title);
    }

    /**
     * Adds to the content rather than replacing it, so repeated calls stack components.
     */
    public void setContent(Component component) {
        contentLayout.add(component);
    }
    /**
     * Appends the footer below the content; ensureDefaultFooterLayout relies on this field to know
     * which footer is attached.
     */
    public void setFooter(Component footer) {
        this.footer=footer;
        this.dialogLayout.add(footer);
    }
    public void addLeftFooterComponent(Component component) {
        ensureDefaultFooterLayout();
        leftFooterLayout.add(component);
    }
    public void addCenterFooterComponent(Component component) {
        ensureDefaultFooterLayout();
        centerFooterLayout.add(component);
    }
    public void addRightFooterComponent(Component component) {
        ensureDefaultFooterLayout();
        rightFooterLayout.add(component);
    }

    /**
     * Throws if a custom footer is already attached. On the first call it attaches the default
     * footer, so later calls reuse it.
     */
    private void ensureDefaultFooterLayout() {
        if (footer!=null && footer!=defaultFooterLayout) {
            throw new RuntimeException("footer already set");
        }
        if(footer==null) {
           setFooter(defaultFooterLayout);
        }
    }


    /**
     * These class names drive the CSS for the maximized look; restore removes them and applies the
     * contentWidth limit again.
     */
    public void maximize() {
        addClassName("no-rounded-corners");
        addClassName("maximized");
        this.dialogLayout.setSizeFull();
    }

    public void restore() {
        removeClassName("no-rounded-corners");
        removeClassName("maximized");
        if(contentWidth!=null) {
            this.dialogLayout.setMaxWidth(contentWidth, Unit.PIXELS);
        }
    }

    public void setContentWidth(Integer contentWidth) {
        this.contentWidth = contentWidth;
        if(dialogLayout!=null) {
            this.dialogLayout.setMaxWidth(contentWidth, Unit.PIXELS);
        }
    }

    public VerticalLayout getContentLayout () {
       return contentLayout;
    }

    /**
     * The shortcut is tied to this dialog's lifecycle and triggers button.click() when the key is
     * pressed.
     */
    public void addShortcut (Button button, Key key) {
        Shortcuts.addShortcutListener(this,(Command&Serializable)button::click, key);
    }

    /**
     * Enter becomes a shortcut for the button, and the button gets the primary look.
     */
    public void setDefaultKey (Button button) {
        addShortcut(button,Key.ENTER);
        button.addThemeVariants(ButtonVariant.PRIMARY);
    }

    /**
     * Also toggles a "draggable" class on the header, so CSS can style it while dragging is
     * enabled.
     */
    @Override
    public void setDraggable(boolean draggable) {
        super.setDraggable(draggable);
        this.headerLayout.getElement().getClassList().set("draggable",draggable);
    }
}
