/*
 * Wraps a form built by a subclass and a cancel/delete/save button bar around a DetailModel that
 * holds the bean being edited. The constructor creates the buttons, asks the subclass for the form
 * through createFormLayout, lays out the buttons and then binds the subclass's instance fields to
 * the bean type with bean validation. setModel must be called before the editor is usable: it
 * loads the bean into the fields, sets button visibility and read-only state from the model, and
 * resets dirty tracking. Button clicks go to onCancel, onSave or, after confirmation,
 * onDeleteConfirmed, which wrap the current bean in an event for the registered handler, if there
 * is one.
 */
package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.data.HasUuid;
import be.tallenex.vaadincommon.i18n.CommonTranslations;
import be.tallenex.vaadincommon.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.ui.components.masterdetail.DetailModelMode;
import be.tallenex.vaadincommon.util.ConfirmDialogUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * This class wraps a details component that displays a form, with save, delete and cancel button
 */
@CssImport("/generated/jar-resources/styles/editor-view.css")
public abstract class EditorView<T extends HasUuid> {
    private static final Logger logger = LoggerFactory.getLogger(EditorView.class);

    private final BeanValidationBinder<T> binder;
    private final EditorViewConfiguration configuration;
    /**
     * Null until setModel is called and again after clear; the accessors that read it fall back to
     * null or false in that case.
     */
    private DetailModel<T> model;
    public static final String EDIT = "edit";

    private final CommonTranslations translations = CommonTranslations.createCommonTranslations();

    private final Button cancel;
    /**
     * Created only when the configuration allows deletion, so it stays null otherwise and each use
     * checks for that.
     */
    private Button delete;
    private final Button save;
    private DeleteHandler<T> deleteHandler;
    private SaveHandler<T> saveHandler;
    private CancelHandler<T> cancelHandler;

    /**
     * Raised by setDirty only after a first setModel, and cleared by resetDirty at the end of each
     * setModel.
     */
    private boolean dirty;
    /**
     * Set by the first setModel and not reset afterwards, not even by clear.
     */
    private boolean modelLoaded;

    private Component editorComponent;
    private Component buttonsComponent;


    /**
     * Creates the editorview using default values and configuration
     */
    public EditorView(Class<T> typeClass) {
        this(typeClass, EditorViewConfiguration.editorViewConfiguration());
    }

    /**
     * Creates the editorview using a configuration
     */
    public EditorView(Class<T> typeClass, EditorViewConfiguration configuration) {
        this.configuration = configuration;
        binder = new BeanValidationBinder<>(typeClass);

        cancel = new ResponsiveButton(VaadinIcon.CHEVRON_LEFT.create(), translations.get("view.cancel"));

        if (configuration.isDeleteButtonAvailable()) {
            delete = new ResponsiveButton(translations.get("view.delete"));
        }

        save = new ResponsiveButton(translations.get("view.save"));

        // The form is built before bindInstanceFields runs, so field components the subclass
        // assigns inside createFormLayout already exist when binding looks at them.
        editorComponent = createFormLayout();
        buttonsComponent = createButtonLayout();

        // Binds the instance fields of the concrete subclass to bean properties matched by name,
        // with validation taken from the bean type's constraint annotations.
        binder.bindInstanceFields(this);
    }

    /**
     * Returns the component that contain the fields of the editor
     */
    protected abstract Component createFormLayout();

    private HorizontalLayout createButtonLayout() {

        cancel.addClickListener(e -> onCancel());

        if (delete != null) {
            delete.addClickListener(new ComponentEventListener<>() {

                @Override
                public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                    // Delete runs only after the user confirms; the listener for the cancel choice
                    // does nothing, so declining leaves the bean untouched.
                    ConfirmDialogUtil.askConfirmation("Delete?", "Bent u zeker dat u wil verwijderen?", "Ok", e -> onDeleteConfirmed(), "Annuleer", e -> {
                    });
                }
            });
        }
        save.addClickListener(new ComponentEventListener<>() {

            @Override
            public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                onSave();
            }
        });

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setClassName("button-layout");
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);

        HorizontalLayout leftButtonLayout = new HorizontalLayout();
        leftButtonLayout.add(cancel);

        HorizontalLayout rightButtonLayout = new HorizontalLayout();

        if (delete != null) {
            rightButtonLayout.add(delete, save);
            delete.addThemeVariants(ButtonVariant.LUMO_ERROR);
        }
        rightButtonLayout.add(save);
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        buttonLayout.add(leftButtonLayout, rightButtonLayout);
        // Letting the left part grow takes up the free width, which pushes delete and save to the
        // right edge of the bar.
        buttonLayout.setFlexGrow(1, leftButtonLayout);

        return buttonLayout;
    }

    /**
     * Passes the current bean to the cancel handler, which can be null when no model is set; the
     * fields and the binder are not reverted here.
     */
    private void onCancel() {
        if (cancelHandler != null) {
            cancelHandler.onCancel(new CancelEvent<>(getBean()));
        }
    }

    /**
     * Writes the field values into the model's bean before calling the save handler, so the
     * handler sees the edited values. writeBean runs the validators first and, if any fail, throws
     * ValidationException without changing the bean, which leads to a validation notification. A
     * SaveException from the handler shows its message. An optimistic locking failure anywhere in
     * the outer try shows a centred error notification. Without a model the method logs a warning
     * and returns.
     */
    private void onSave() {
        try {
            T bean = getBean();

            if (bean == null) {
                logger.warn(this.getClass().getName() + " - onSave - bean is null");
                return;
            }

            binder.writeBean(bean);

            try {
                if (saveHandler != null) {
                    saveHandler.onSave(new SaveEvent<>(getBean()));
                }

            } catch (SaveException e) {
                Notification.show(e.getMessage());
            }

        } catch (ObjectOptimisticLockingFailureException exception) {
            Notification n = Notification.show(translations.get("save.failed.optimisticLockingFailure"));
            n.setPosition(Notification.Position.MIDDLE);
            n.addThemeVariants(NotificationVariant.LUMO_ERROR);
        } catch (ValidationException validationException) {
            Notification.show(translations.get("save.failed.validationFailure"));
        }
    }

    /**
     * Called from the OK action of the confirmation dialog; a DeleteException's message is shown
     * as a notification and the editor keeps its state.
     */
    private void onDeleteConfirmed() {
        try {
            if (deleteHandler != null) {
                deleteHandler.onDelete(new DeleteEvent<>(getBean()));
            }

        } catch (DeleteException e) {
            Notification.show(e.getMessage());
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

    /**
     * Sets the model used by this editor
     */
    public void setModel(DetailModel<T> model) {
        logger.debug("setModel - setting model");
        this.model = model;
        // Loads the bean into the bound fields; with a null model getBean returns null, which
        // readBean treats as clearing the fields.
        binder.readBean(getBean());
        setModelLoaded();

        if (delete != null) {
            // Delete shows only for a writable model in EDIT mode; a read-only model, any other
            // mode, or a null model (mode null) hides it.
            delete.setVisible(!isReadOnly() && getMode() == DetailModelMode.EDIT);
        }
        if (save != null) {
            save.setVisible(!isReadOnly());
        }
        binder.setReadOnly(isReadOnly());

        // Cleared last, so a dirty flag raised while readBean was filling the fields does not
        // count as a user change.
        resetDirty();
    }

    /**
     * Returns the bean
     */
    public T getBean() {
        if (model != null) {
            return model.getBean();
        } else {
            logger.debug("getBean - this.model is null, returning null");
            return null;
        }
    }

    /**
     * Returns the mode
     */
    public DetailModelMode getMode() {
        if (model != null) {
            return model.getMode();
        } else {
            logger.debug("getMode - this.model is null, returning null");
            return null;
        }
    }

    /**
     * Returns the value of property <code>readOnly</code> of the underlying model
     */
    public boolean isReadOnly() {
        if (model != null) {
            return model.isReadOnly();
        } else {
            logger.debug("isReadOnly - this.model is null, returning false");
            return false;
        }
    }

    /**
     * Sets the model to null
     */
    public void clear() {
        logger.debug("clear - setting model to null");
        // Only the model is dropped: the fields keep their values, the buttons keep their
        // visibility and modelLoaded stays true.
        model = null;
    }

    /**
     * Returns the model
     */
    public DetailModel<T> getModel() {
        return model;
    }

    /**
     * Sets the delete handler
     */
    public void setDeleteHandler(DeleteHandler<T> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    /**
     * Sets the save handler
     */
    public void setSaveHandler(SaveHandler<T> saveHandler) {
        this.saveHandler = saveHandler;
    }

    /**
     * Sets the cancel handler
     */
    public void setCancelHandler(CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    public BeanValidationBinder<T> getBinder() {
        return binder;
    }

    /**
     * If the form layout has fields governed by a data binder, check whether any changes have been made to the bean
     *
     * @return true if changes have been made, otherwise false
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Resets the dirty tracker
     */
    public void resetDirty() {
        this.dirty = false;
    }

    /**
     * Sets the dirty flag to true (but only if model is loaded)
     */
    public void setDirty() {
        // Before the first setModel this does nothing, so values set while the form is being built
        // do not mark the editor dirty.
        if (modelLoaded) {
            this.dirty = true;
        }
    }

    private void setModelLoaded() {
        this.modelLoaded = true;
    }

    /**
     * Returns the component that contains the fields of the editor
     */
    public Component getEditorComponent() {
        return editorComponent;
    }

    public Component getButtonsComponent() {
        return buttonsComponent;
    }

    public void setReadOnly(boolean readOnly) {
        // Only direct children of the form component are visited, so fields nested inside a
        // sub-layout keep their state; the binder's own read-only flag is not changed here.
        editorComponent.getChildren().forEach(component -> {
            if (component instanceof HasValue) {
                HasValue hasValue = (HasValue) component;
                hasValue.setReadOnly(readOnly);
            }
        });
        if (delete != null) {
            delete.setVisible(!readOnly);
        }
        save.setVisible(!readOnly);
    }

    public void setDisabled(boolean disabled) {
        // As in setReadOnly, only direct children are visited; disabling also hides delete and
        // save, while cancel stays available.
        editorComponent.getChildren().forEach(component -> {
            if (component instanceof HasEnabled) {
                HasEnabled hasEnabled = (HasEnabled) component;
                hasEnabled.setEnabled(!disabled);
            }
        });
        if (delete != null) {
            delete.setVisible(!disabled);
        }
        save.setVisible(!disabled);
    }
}
