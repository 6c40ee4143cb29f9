/*
 * A Vaadin form field for picking one of an account's products from an editable combo box, and for
 * editing or creating a product in a dialog. The injected service loads the account's products,
 * loads single products by id, creates blank products and builds the edit dialog. The inner combo
 * box holds wrappers that compare products by id. Picking an item unwraps the product into this
 * field's value, and setting this field's value wraps the product for the combo box. After a
 * successful save the item list is reloaded, the saved product is selected and the dialog's
 * success callback runs.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Generic combobox component for managing products
 *
 * @param <P> The product type extending ListBoxItem
 */
public class ProductComboBox<P extends ListBoxItem> extends CustomField<P> {

    /**
     * Holds wrapped products while this field's value is the bare product, so every value crossing
     * between the two is wrapped or unwrapped.
     */
    private final EditableComboBox<ProductWrapper<P>, P> comboBox;
    private final ProductComboBoxService<P> service;
    /**
     * Passed unchanged to every list-loading and product-creating call on the service.
     */
    private final Long accountId;

    /**
     * Interface for product-specific operations
     */
    public interface ProductComboBoxService<P extends ListBoxItem> {
        /**
         * Load all products for the given account
         */
        List<P> loadProductsByAccountId(Long accountId);

        /**
         * Load a product by ID
         */
        Optional<P> loadProductById(Long id);

        /**
         * Create a new product instance
         */
        P createNewProduct(Long accountId);

        /**
         * Create an edit dialog for the product
         */
        CommonDialog createEditDialog(P product, BiConsumer<P, Consumer<P>> onSave, Consumer<Exception> onError);
    }

    public ProductComboBox(Long accountId, String label, ProductComboBoxService<P> service) {
        this.accountId = accountId;
        this.service = service;

        comboBox = new EditableComboBox<>(label);
        comboBox.setWidthFull();
        comboBox.setAllowEdit(true);
        comboBox.setAllowNew(true);
        comboBox.setAllowSilentNew(false);
        // These three callbacks adapt the service's plain products to wrappers for the combo box.
        comboBox.setEntityLoader(this::loadEntity);
        comboBox.setEntityToListItem(this::entityToListItem);
        comboBox.setItemsLoader(this::loadItems);
        comboBox.setEditDialogProvider((newItemValue, product) -> createEditDialog(product));

        // Handle selection changes
        comboBox.addValueChangeListener(e -> {
            P value = e.getValue() != null ? e.getValue().getProduct() : null;
            // Makes the field ask generateModelValue for its new value, so this field follows the
            // combo box's selection.
            updateValue();
        });

        setWidthFull();
        add(comboBox);
    }

    @Override
    protected P generateModelValue() {
        ProductWrapper<P> wrapper = comboBox.getValue();
        // An empty selection yields a null value, which clears the field.
        return wrapper != null ? wrapper.getProduct() : null;
    }

    @Override
    protected void setPresentationValue(P value) {
        if (value != null) {
            // A fresh wrapper is made each time, so it matches a listed item only through the
            // id-based equals. A product with id 7 equals the wrapper already loaded for id 7.
            comboBox.setValue(new ProductWrapper<>(value));
        } else {
            comboBox.setValue(null);
        }
    }

    /**
     * Refresh the items in the combobox
     */
    public void refreshItems() {
        comboBox.refreshItems();
    }

    private List<ProductWrapper<P>> loadItems() {
        // Asks the service for a full list on each call, with no caching here.
        List<P> products = service.loadProductsByAccountId(accountId);

        return products.stream()
            .map(ProductWrapper::new)
            .toList();
    }

    private P loadEntity(Long id) {
        // An empty Optional becomes null for the combo box.
        return service.loadProductById(id).orElse(null);
    }

    private ProductWrapper<P> entityToListItem(P product) {
        return new ProductWrapper<>(product);
    }

    /**
     * Builds the edit dialog; a missing product is replaced by a new one for the account
     */
    private CommonDialog createEditDialog(P product) {
        boolean isNew = product == null || product.getId() == null;
        // When no product is passed, the dialog edits a blank product that the service creates for
        // this account.
        P editProduct = product != null ? product : service.createNewProduct(accountId);
        CommonDialog dialog = service.createEditDialog(
            editProduct,
            (savedProduct, onSuccess) -> {
                // On save success
                Notification notification = Notification.show(
                    "Product saved successfully",
                    3000,
                    Notification.Position.BOTTOM_START
                );
                notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);

                // Reloading comes before selecting, so a newly created product with its new id is
                // already among the items when it is chosen.
                refreshItems();
                // Select the saved product
                setValue(savedProduct);
                // The dialog's callback runs last, after the notice, the reload and the new
                // selection.
                onSuccess.accept(savedProduct);
            },
            error -> {
                // On error
                Notification notification = Notification.show(
                    "Error saving product: " + error.getMessage(),
                    5000,
                    Notification.Position.BOTTOM_START
                );
                // On failure only a notice appears, and the items and the value stay as they were.
                notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
            }
        );

        return dialog;
    }

    public void setAllowEdit(boolean allowEdit) {
        comboBox.setAllowEdit(allowEdit);
    }

    public void setAllowNew(boolean allowNew) {
        comboBox.setAllowNew(allowNew);
    }

    @Override
    public void setLabel(String label) {
        comboBox.setLabel(label);
    }

    public String getLabel() {
        return comboBox.getLabel();
    }

    public void setRequiredIndicatorVisible(boolean required) {
        // Sets the indicator on the inner combo box, where it is displayed, not on this wrapper
        // field.
        comboBox.setRequiredIndicatorVisible(required);
    }

    public boolean isRequiredIndicatorVisible() {
        return comboBox.isRequiredIndicatorVisible();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Both the outer field and the inner combo box are set, so their states stay the same.
        super.setReadOnly(readOnly);
        comboBox.setReadOnly(readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    /**
     * Wraps a product as a list box item, compared by product id
     */
    private static class ProductWrapper<P extends ListBoxItem> implements ListBoxItem {
        private final P product;

        public ProductWrapper(P product) {
            this.product = product;
        }

        @Override
        public Long getId() {
            return product.getId();
        }

        @Override
        public String getCaption() {
            return product.getCaption();
        }

        public P getProduct() {
            return product;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Needs the exact same class, so a subclass instance never equals a wrapper.
            if (o == null || getClass() != o.getClass()) return false;
            ProductWrapper<?> that = (ProductWrapper<?>) o;
            // A product without an id equals no other wrapper, only its own instance, so two
            // unsaved products never match each other.
            return product != null && product.getId() != null
                && product.getId().equals(that.product.getId());
        }

        @Override
        public int hashCode() {
            // Id-less products all hash to 0, which keeps hashCode consistent with equals.
            return product != null && product.getId() != null
                ? product.getId().hashCode() : 0;
        }
    }
}
