package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModelMode;
import be.tallenex.vaadincommon.core.util.ConfirmDialogUtil;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

/**
 * This is the editor view that is shown in the details view. It will usually render the buttons and
 * can contain other components from the form to edit the object. The binder is used for binding the bean to fields.
 */
public abstract class EditorView<T extends HasUuid> {

    private static final Logger logger = LoggerFactory.getLogger(EditorView.class);
    private final BeanValidationBinder<T> binder;
    private final EditorViewConfiguration configuration;

    private DetailModel<T> model;

    public static final String EDIT = "edit";

    private final Button cancel;

    private Button delete;
    private final Button save;

    private final MenuBar moreMenu;
    private final MenuItem moreMenuRoot;
    private final MenuBar headerMenu;

    private DeleteHandler<T> deleteHandler;
    private SaveHandler<T> saveHandler;
    private CancelHandler<T> cancelHandler;

    private boolean dirty;

    private boolean modelLoaded;

    private Component editorComponent;
    private Component buttonsComponent;
    private Component pageHeaderComponent;
    private Component splitHeaderComponent;
    private boolean splitHeaderCreated;
    private Component mobilePageHeaderComponent;
    private Component mobileButtonsComponent;

    private MenuItem smallDeviceDeleteItem;

    private final List<Component> dirtyComponentList = new ArrayList<>();

    public EditorView(Class<T> typeClass) {
        this(typeClass, EditorViewConfiguration.editorViewConfiguration());
    }

    public EditorView(Class<T> typeClass, boolean manualInit) {
        this(typeClass, EditorViewConfiguration.editorViewConfiguration(), manualInit);
    }

    public EditorView(Class<T> typeClass, EditorViewConfiguration configuration) {
        this(typeClass, configuration, false);
    }

    public EditorView(Class<T> typeClass, EditorViewConfiguration configuration, boolean manualInit) {
        this.configuration = configuration;
        binder = new BeanValidationBinder<>(typeClass);

        // prepare cancel button
        cancel = new Button(translate("view.cancel"), VaadinIcon.CHEVRON_LEFT.create());
        cancel.setId("editor-cancel-button");
        cancel.addClickListener(e -> onCancel());

        // prepare delete button
        if (configuration.isDeleteButtonAvailable()) {
            delete = new Button(translate("view.delete"), LineAwesomeIcon.TRASH_ALT_SOLID.create());
            delete.addClassName("editor-delete-button");
            delete.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                @Override
                public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                    ConfirmDialogUtil.askConfirmation(
                            translate("dialog.delete-confirm.title"),
                            translate("dialog.delete-confirm.text"),
                            translate("dialog.delete-confirm.button.confirm"),
                            e -> onDeleteConfirmed(),
                            translate("dialog.delete-confirm.button.cancel"), e -> {
                                // no action, 'cancel' button
                            }
                    );
                }
            });
        }

        // prepare save button
        save = new Button(translate("view.save"), LineAwesomeIcon.SAVE_SOLID.create());
        save.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
            @Override
            public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                onSave();
            }
        });

        moreMenu = new MenuBar();
        // Hidden until the first item is added.
        moreMenu.setVisible(false);
        headerMenu = new MenuBar();
        headerMenu.setVisible(false);

        Span moreText = new Span(translate("view.more"));
        moreText.addClassName("more-menu-label");
        HorizontalLayout moreLabel = new HorizontalLayout(LineAwesomeIcon.ELLIPSIS_H_SOLID.create(), moreText);
        moreLabel.setSpacing(true);
        moreLabel.setAlignItems(FlexComponent.Alignment.CENTER);
        moreMenuRoot = moreMenu.addItem(moreLabel);

        // Subclasses pass manualInit=true when createFormLayout needs their own fields. Called
        // from this constructor, init would run before subclass field initializers, so those
        // fields would still be null or default. Such subclasses must call init themselves.
        if (!manualInit) {
            init();
        }
    }

    /**
     * Adds a secondary action to the "more" menu and makes that menu visible.
     *
     * @param label translated caption of the action
     * @param icon  optional icon rendered next to the caption
     * @param handler fired when the action is selected
     * @return menu item representing the action
     */
    protected MenuItem addMoreMenuItem(String label, Component icon, ComponentEventListener<ClickEvent<MenuItem>> handler) {
        SubMenu subMenu = moreMenuRoot.getSubMenu();
        HorizontalLayout itemContent;
        if (icon != null) {
            itemContent = new HorizontalLayout(icon, new Span(label));
            itemContent.setAlignItems(FlexComponent.Alignment.CENTER);
            itemContent.setSpacing(true);
        } else {
            itemContent = new HorizontalLayout(new Span(label));
        }

        MenuItem item = subMenu.addItem(itemContent);
        item.addClickListener(handler);
        // Adding any item makes the menu visible. refreshMoreMenuVisibility may hide it again
        // later.
        moreMenu.setVisible(true);
        return item;
    }

    protected void refreshMoreMenuVisibility() {
        if (smallDeviceDeleteItem != null) {
            smallDeviceDeleteItem.setVisible(deleteAvailable());
        }

        // The menu is shown only while at least one entry is visible. A hidden delete entry as the
        // only item hides the whole menu.
        boolean anyVisible = moreMenuRoot.getSubMenu().getItems().stream().anyMatch(Component::isVisible);
        moreMenu.setVisible(anyVisible);
    }

    /**
     * Whether the delete button exists and is visible and enabled; the more-menu delete entry follows this.
     */
    private boolean deleteAvailable() {
        return delete != null && delete.isVisible() && delete.isEnabled();
    }

    /**
     * Re-syncs the more menu with the delete button just before the response is sent to the client,
     * or immediately when there is no current UI.
     */
    private void scheduleMoreMenuRefresh() {
        // The delete entry only exists once the small-device header has been built. Before that
        // there is nothing to sync.
        if (smallDeviceDeleteItem == null) {
            return;
        }

        UI ui = UI.getCurrent();
        if (ui == null) {
            refreshMoreMenuVisibility();
            return;
        }

        // The refresh is deferred until just before the response, tied to moreMenu. Visibility
        // changes made to the delete button later in the same round trip are then reflected in the
        // more-menu entry.
        ui.beforeClientResponse(moreMenu, context -> refreshMoreMenuVisibility());
    }

    /**
     * Adds an action to the header menu of the editor and makes that menu visible.
     */
    protected MenuItem addHeaderMenuItem(String label, Component icon, ComponentEventListener<ClickEvent<MenuItem>> handler) {
        HorizontalLayout itemContent;
        if (icon != null) {
            itemContent = new HorizontalLayout(icon, new Span(label));
            itemContent.setAlignItems(FlexComponent.Alignment.CENTER);
            itemContent.setSpacing(true);
        } else {
            itemContent = new HorizontalLayout(new Span(label));
        }

        MenuItem item = headerMenu.addItem(itemContent);
        item.addClickListener(handler);
        headerMenu.setVisible(true);
        return item;
    }

    protected void init() {
        editorComponent = createFormLayout();
        try {
            binder.bindInstanceFields(this);
        } catch (IllegalStateException e) {
            // bindInstanceFields throws IllegalStateException when the view has no bindable
            // fields, and that case is recognised only by this message text. Every other
            // IllegalStateException is rethrown. If the library wording changes, the no-fields
            // case will start failing here.
            if (e.getMessage().contains("There are no instance fields found for automatic binding")) {
                logger.debug("No instance fields found for automatic binding, skipping");
            } else {
                throw e;
            }
        }
        addDirtyTrackingToFields(editorComponent);
    }

    /**
     * Creates the layout that is used to display the input fields for the object to edit.
     *
     * @return The layout that shows the input fields.
     */
    protected abstract Component createFormLayout();

    private HorizontalLayout createButtonLayout() {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.addClassName("editor-header-footer-layout");
        buttonLayout.addClassName("editor-footer-layout");
        buttonLayout.setWidthFull();
        buttonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        // The theme list is a set, so repeating this in each layout builder adds the variant only
        // once.
        cancel.addThemeVariants(ButtonVariant.TERTIARY);

        HorizontalLayout leftButtonLayout = new HorizontalLayout();
        leftButtonLayout.addClassName("editor-buttons-layout");
        leftButtonLayout.add(cancel);
        leftButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);

        HorizontalLayout centerButtonLayout = new HorizontalLayout();
        centerButtonLayout.addClassName("editor-buttons-layout");
        centerButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        centerButtonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        centerButtonLayout.add(headerMenu, moreMenu);

        HorizontalLayout rightButtonLayout = new HorizontalLayout();
        rightButtonLayout.addClassName("editor-buttons-layout");
        rightButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        rightButtonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        if (delete != null) {
            rightButtonLayout.add(delete);
            delete.addThemeVariants(ButtonVariant.ERROR);
        }
        rightButtonLayout.add(save);
        save.addThemeVariants(ButtonVariant.PRIMARY);

        buttonLayout.add(leftButtonLayout, centerButtonLayout, rightButtonLayout);

        buttonLayout.setFlexGrow(1, leftButtonLayout);
        buttonLayout.setFlexGrow(1, centerButtonLayout);
        buttonLayout.setFlexGrow(1, rightButtonLayout);

        return buttonLayout;
    }

    /**
     * Optional title shown in the editor headers, next to the cancel button.
     *
     * @return title component for the page header, or {@code null} if no title should be displayed
     */
    protected Component createPageHeaderTitleComponent() {
        return null;
    }

    /**
     * Optional content shown in the small-device footer summary area.
     *
     * @return summary component, or {@code null} if no summary should be displayed
     */
    protected Component createFooterSummaryComponent() {
        return null;
    }

    private HorizontalLayout createPageHeaderLayout() {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.addClassName("editor-header-footer-layout");
        buttonLayout.addClassName("editor-as-page-header-layout");
        buttonLayout.setWidthFull();
        buttonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        // This changes the shared cancel button, so the arrow icon also appears in any other
        // layout already holding it.
        cancel.setIcon(LineAwesomeIcon.ARROW_LEFT_SOLID.create());
        cancel.addThemeVariants(ButtonVariant.TERTIARY);

        HorizontalLayout leftButtonLayout = new HorizontalLayout();
        leftButtonLayout.addClassName("editor-buttons-layout");
        leftButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        leftButtonLayout.add(cancel);
        Component titleComponent = createPageHeaderTitleComponent();
        if (titleComponent != null) {
            leftButtonLayout.add(titleComponent);
        }

        HorizontalLayout centerButtonLayout = new HorizontalLayout();
        centerButtonLayout.addClassName("editor-buttons-layout");
        centerButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        centerButtonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        centerButtonLayout.add(headerMenu, moreMenu);

        HorizontalLayout rightButtonLayout = new HorizontalLayout();
        rightButtonLayout.addClassName("editor-buttons-layout");
        rightButtonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        rightButtonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        if (delete != null) {
            rightButtonLayout.add(delete);
            delete.addThemeVariants(ButtonVariant.ERROR);
        }
        rightButtonLayout.add(save);
        save.addThemeVariants(ButtonVariant.PRIMARY);

        buttonLayout.add(leftButtonLayout, centerButtonLayout, rightButtonLayout);

        buttonLayout.setFlexGrow(1, leftButtonLayout);
        buttonLayout.setFlexGrow(1, centerButtonLayout);
        buttonLayout.setFlexGrow(1, rightButtonLayout);

        return buttonLayout;
    }

    /**
     * Called when cancel is clicked; passes the current bean to the cancel handler, if any.
     * Extending classes can override this to run their own cancel logic.
     */
    public void onCancel() {
        if (cancelHandler != null) {
            cancelHandler.onCancel(new CancelEvent<>(getBean()));
        }
    }

    /**
     * This is called after save is clicked.
     * Writes the validated field values to the bean and passes it to the save handler.
     */
    protected void onSave() {
        try {
            T bean = getBean();
            if (bean == null) {
                logger.warn(getClass().getName() + " - onSave - bean is null");
                return;
            }
            // A null bean is logged and the save is skipped. Field
            // values reach the bean only if every binding validates, otherwise a
            // ValidationException is thrown.
            binder.writeBean(bean);

            try {
                if (saveHandler != null) {
                    saveHandler.onSave(new SaveEvent<>(getBean()));
                }
            } catch (SaveException e) {
                // The exception message is used as a translation key. A null message gives a null
                // dialog text.
                MessageDialog.showError(translate("save.failed.title"), refusalMessage(e, Translations::translate));
            }
        } catch (ObjectOptimisticLockingFailureException exception) {
            Notification n = Notification.show(translate("save.failed.optimisticLockingFailure"));
            n.setPosition(Notification.Position.MIDDLE);
            n.addThemeVariants(NotificationVariant.ERROR);
        } catch (ValidationException validationException) {
            // Log which fields failed validation and focus the first one.
            String fieldErrors = validationException.getFieldValidationErrors().stream()
                    .map(error -> {
                        // Falls back to the field's class name when it has no label or a blank
                        // one, e.g. "TextField: must not be null".
                        String label = error.getBinding().getField() instanceof HasLabel hasLabel && hasLabel.getLabel() != null && !hasLabel.getLabel().isBlank()
                                ? hasLabel.getLabel()
                                : error.getBinding().getField().getClass().getSimpleName();
                        // "?" marks a validation error that carries no message.
                        return label + ": " + error.getMessage().orElse("?");
                    })
                    .collect(Collectors.joining(", "));
            logger.warn("Save blocked by field validation: {}", fieldErrors);
            focusFirstInvalidField(validationException);
        }
    }

    /**
     * Moves focus to the first focusable field that failed validation and scrolls it into view.
     */
    private void focusFirstInvalidField(ValidationException validationException) {
        // Errors are taken in the order the exception reports them. Fields that are not Focusable
        // are skipped, and if none is focusable nothing happens.
        validationException.getFieldValidationErrors().stream()
                .map(error -> error.getBinding().getField())
                .filter(field -> field instanceof Focusable)
                .map(field -> (Focusable<?>) field)
                .findFirst()
                .ifPresent(field -> {
                    field.focus();
                    if (field instanceof Component component) {
                        component.scrollIntoView();
                    }
                });
    }

    /**
     * The reason for refusing a save/delete, translated from the exception message with the given translator.
     * Returns {@code null} when the exception has no message.
     */
    static String refusalMessage(Exception refusal, UnaryOperator<String> translate) {
        // The translator is not called for a null message, so callers get null rather than a
        // translated "null".
        return refusal.getMessage() == null ? null : translate.apply(refusal.getMessage());
    }

    private void onDeleteConfirmed() {
        try {
            if (deleteHandler != null) {
                deleteHandler.onDelete(new DeleteEvent<>(getBean()));
            }
        } catch (DeleteException e) {
            MessageDialog.showError(translate("error.title"), refusalMessage(e, Translations::translate));
        }
    }

    public Button getCancel() {
        return cancel;
    }

    public Button getDelete() {
        return delete;
    }

    public Button getSave() {
        return save;
    }

    public void setModel(DetailModel<T> model) {
        logger.debug("setModel - setting model");
        // reset clears modelLoaded before the new model is read. Dirty marks arriving before
        // setModelLoaded are then ignored. resetDirty below clears anything recorded for the
        // previous model.
        reset();
        this.model = model;
        // With no model, getBean returns null and the binder clears the fields.
        binder.readBean(getBean());
        setModelLoaded();

        if (delete != null) {
            // Delete is shown only for an editable model in EDIT mode. Without a model, getMode is
            // null and isReadOnly is false, so delete is hidden and save stays visible.
            delete.setVisible(!isReadOnly() && getMode() == DetailModelMode.EDIT);
        }
        if (save != null) {
            save.setVisible(!isReadOnly());
        }

        binder.setReadOnly(isReadOnly());
        resetDirty();
        scheduleMoreMenuRefresh();
    }

    private void reset() {
        resetDirty();
        modelLoaded = false;
    }

    public T getBean() {
        if (model != null) {
            return model.getBean();
        } else {
            logger.debug("getBean - this.model is null, returning null");
            return null;
        }
    }

    public DetailModelMode getMode() {
        if (model != null) {
            return model.getMode();
        } else {
            logger.debug("getMode - this.model is null, returning null");
            return null;
        }
    }

    public boolean isReadOnly() {
        if (model != null) {
            return model.isReadOnly();
        } else {
            logger.debug("isReadOnly - this.model is null, returning false");
            return false;
        }
    }

    public void clear() {
        logger.debug("clear - setting model to null");
        // Only the model is dropped. Dirty state and modelLoaded keep their values, and getBean,
        // getMode and isReadOnly fall back to null, null and false.
        this.model = null;
    }

    public DetailModel<T> getModel() {
        return model;
    }

    public void setDeleteHandler(DeleteHandler<T> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    public void setSaveHandler(SaveHandler<T> saveHandler) {
        this.saveHandler = saveHandler;
    }

    public void setCancelHandler(CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    public BeanValidationBinder<T> getBinder() {
        return binder;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
        // modelLoaded is left as is, so later changes can still mark the view dirty.
        dirtyComponentList.clear();
    }

    public void setDirty() {
        // Changes made before the model is loaded do not mark the view dirty
        if (modelLoaded) {
            dirty = true;
        }
    }

    public List<Component> getDirtyComponentList() {
        return dirtyComponentList;
    }

    public void setDirty(Component component) {
        setDirty();
        addDirtyComponent(component);
    }

    private void addDirtyComponent(Component component) {
        // Add each changed Component only once
        if (modelLoaded && !dirtyComponentList.contains(component)) {
            dirtyComponentList.add(component);
        }
    }

    private void setModelLoaded() {
        modelLoaded = true;
    }

    public Component getEditorComponent() {
        return editorComponent;
    }

    public Component getButtonsComponent() {
        // Built once and cached. The cancel, delete and save buttons and both menus are single
        // instances shared by every header and footer layout. A Vaadin component has only one
        // parent, so building or attaching another layout moves them out of this one.
        if (buttonsComponent == null) {
            buttonsComponent = createButtonLayout();
        }

        return buttonsComponent;
    }

    public Component getPageHeaderComponent() {
        if (pageHeaderComponent == null) {
            pageHeaderComponent = createPageHeaderLayout();
        }

        return pageHeaderComponent;
    }

    public Component getSplitHeaderComponent() {
        // A separate flag is used instead of a null check because the result is legitimately null
        // when there is no title. Without it, createPageHeaderTitleComponent would be called again
        // on every access.
        if (!splitHeaderCreated) {
            splitHeaderCreated = true;
            Component titleComponent = createPageHeaderTitleComponent();

            if (titleComponent != null) {
                HorizontalLayout headerLayout = new HorizontalLayout(titleComponent);
                headerLayout.addClassName("editor-header-footer-layout");
                headerLayout.addClassName("editor-split-header");
                headerLayout.setWidthFull();
                headerLayout.setAlignItems(FlexComponent.Alignment.CENTER);
                headerLayout.setFlexGrow(1, titleComponent);
                splitHeaderComponent = headerLayout;
            }
        }

        return splitHeaderComponent;
    }

    /**
     * Compact header for small devices.
     *
     * @return small-device header with back navigation, title and overflow action menu
     */
    public Component getSmallDevicePageHeaderComponent() {
        if (mobilePageHeaderComponent == null) {
            mobilePageHeaderComponent = createSmallDeviceMobilePageHeaderLayout();
        }

        return mobilePageHeaderComponent;
    }

    /**
     * Compact footer for small devices.
     *
     * @return small-device footer with summary and primary save action
     */
    public Component getSmallDeviceButtonsComponent() {
        if (mobileButtonsComponent == null) {
            mobileButtonsComponent = createSmallDeviceButtonLayout();
        }

        return mobileButtonsComponent;
    }

    private HorizontalLayout createSmallDeviceButtonLayout() {
        HorizontalLayout footer = new HorizontalLayout();
        footer.addClassName("editor-header-footer-layout");
        footer.addClassName("editor-small-device-footer");
        footer.setWidthFull();
        footer.setAlignItems(FlexComponent.Alignment.CENTER);

        Div summary = new Div();
        summary.addClassName("editor-small-device-footer-summary");
        Component summaryComponent = createFooterSummaryComponent();
        if (summaryComponent != null) {
            summary.add(summaryComponent);
        }

        save.addThemeVariants(ButtonVariant.PRIMARY);
        footer.add(summary, save);
        return footer;
    }

    private Component createSmallDeviceMobilePageHeaderLayout() {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.addClassName("editor-header-footer-layout");
        headerLayout.addClassName("editor-small-device-header");
        headerLayout.setWidthFull();
        headerLayout.setAlignItems(FlexComponent.Alignment.CENTER);

        cancel.setIcon(LineAwesomeIcon.ARROW_LEFT_SOLID.create());
        // The text is copied to the aria label so the button keeps an accessible name in the
        // compact header.
        cancel.setAriaLabel(cancel.getText());
        headerLayout.add(cancel);

        Div title = new Div();
        title.addClassName("editor-small-device-title");
        Component headerTitleComponent = createPageHeaderTitleComponent();
        if (headerTitleComponent != null) {
            title.add(headerTitleComponent);
        }

        moreMenu.addClassName("editor-more-menu");
        moreMenu.getElement().getThemeList().addAll(List.of("icon", "end-aligned"));
        moreMenu.getElement().setAttribute("aria-label", translate("view.more"));

        headerLayout.add(title, headerMenu, moreMenu);

        if (delete != null) {
            // The more-menu entry forwards to the delete button's click listeners, so it opens the
            // same confirmation dialog. The guard prevents deleting through the menu while the
            // button is hidden or disabled.
            smallDeviceDeleteItem = addMoreMenuItem(
                    translate("view.delete"),
                    LineAwesomeIcon.TRASH_ALT_SOLID.create(),
                    e -> {
                        if (deleteAvailable()) {
                            delete.click();
                        }
                    }
            );
            smallDeviceDeleteItem.getElement().getClassList().add("editor-more-menu-delete");
            // Syncs the new entry with the current delete button state right away, since it was
            // made visible unconditionally by addMoreMenuItem.
            refreshMoreMenuVisibility();
        }

        return headerLayout;
    }

    public void setReadOnly(boolean readOnly) {
        setReadOnly(readOnly, List.of());
    }

    public void setReadOnly(boolean readOnly, List<Component> excludedComponents) {
        walkComponents(editorComponent, excludedComponents, component -> {
            if (component instanceof HasValue<?, ?> field) {
                field.setReadOnly(readOnly);
            }
            // Buttons inside the form are hidden, not disabled, together with the fields.
            if (component instanceof Button button) {
                button.setVisible(!readOnly);
            }
        });

        // Save and delete stay visible whenever some components are excluded, because those
        // components remain editable. For example, setReadOnly(true, List.of(notesField)) keeps
        // save visible.
        boolean buttonsVisible = !readOnly || !excludedComponents.isEmpty();
        if (delete != null) {
            delete.setVisible(buttonsVisible);
        }
        save.setVisible(buttonsVisible);
        scheduleMoreMenuRefresh();
    }

    public void setDisabled(boolean disabled) {
        setDisabled(disabled, List.of());
    }

    public void setDisabled(boolean disabled, List<Component> excludedComponents) {
        walkComponents(editorComponent, excludedComponents, component -> {
            if (component instanceof HasEnabled field) {
                field.setEnabled(!disabled);
            }
            if (component instanceof Button button) {
                button.setVisible(!disabled);
            }
        });

        // Same rule as setReadOnly: excluded components keep save and delete visible.
        boolean buttonsVisible = !disabled || !excludedComponents.isEmpty();
        if (delete != null) {
            delete.setVisible(buttonsVisible);
        }
        save.setVisible(buttonsVisible);
        scheduleMoreMenuRefresh();
    }

    private void walkComponents(Component component, List<Component> excludedComponents, Consumer<Component> action) {
        // An excluded component skips its whole subtree, so its children are left untouched as
        // well.
        if (component == null || excludedComponents.contains(component)) {
            return;
        }

        action.accept(component);
        component.getChildren().forEach(childComponent -> walkComponents(childComponent, excludedComponents, action));
    }

    /**
     * Walks the component tree and registers {@code input} and {@code change} listeners on value fields.
     * <p>When such an event fires, the view is marked dirty and the component is added to the list of
     * dirty components.</p>
     *
     * @param component The root of the tree. The method will be called recursively on the component
     *                  and its children.
     */
    protected void addDirtyTrackingToFields(Component component) {
        // Allows a createFormLayout that returns null, leaving the view without tracked fields.
        if (component == null) {
            return;
        }

        // Only value fields get listeners. Text nodes are excluded because they cannot fire DOM
        // events.
        if (tracksDirtyState(component)) {
            Element element = component.getElement();

            // Mark the view dirty for this component on 'input' and 'change' events.
            DomEventListener handleChange = e -> setDirty(component);

            DomListenerRegistration inputRegistration = element.addEventListener("input", handleChange);
            DomListenerRegistration changeRegistration = element.addEventListener("change", handleChange);

            // Also synchronize the 'value' property with these events for single-property fields.
            if (syncsValueProperty(component)) {
                // Synchronizing "value" with these events keeps the server-side value in step with
                // each input and change event, not only with the field's own sync event.
                inputRegistration.synchronizeProperty("value");
                changeRegistration.synchronizeProperty("value");
            }
        }

        // Children are walked even below tracked fields, so nested value fields are tracked too.
        component.getChildren().forEach(this::addDirtyTrackingToFields);
    }

    /**
     * Whether changes to the given component should mark the view dirty: value fields whose element
     * is not a text node.
     *
     * @param component Component candidate for dirty tracking.
     * @return {@code true} if the component should mark the view dirty, {@code false} otherwise.
     */
    static boolean tracksDirtyState(Component component) {
        return component instanceof HasValue<?, ?> && !component.getElement().isTextNode();
    }

    /**
     * Whether the `input`/`change` listeners should also synchronize the component's `value` property.
     * This only applies to {@link AbstractSinglePropertyField} instances.
     *
     * @param component Component candidate for dirty tracking.
     * @return {@code true} if the value property should be synchronized, {@code false} otherwise.
     */
    static boolean syncsValueProperty(Component component) {
        return component instanceof AbstractSinglePropertyField;
    }

    public boolean isModelLoaded() {
        return modelLoaded;
    }
}
