/*
 * Helpers that bind a Vaadin form field to a bean through plain getter and setter lambdas. Each
 * binding wraps the lambdas in NullSafeValueProvider and NullSafeSetter, so a null bean reads as
 * null and writes to it are skipped. The required variants add a translated mandatory-field
 * message, which names the field when a name or label is known.
 */
package be.tallenex.vaadincommon.core.ui.components.binding;

import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.data.binder.Binder;

public class BinderUtils {

    public static <T, V> Binder.Binding<T, V> bindField(Binder.BindingBuilder<T, V> bindingBuilder,
                                                        BindingValueSetter<T, V> bindingValueSetter,
                                                        BindingValueGetter<T, V> bindingValueGetter) {
        return bindingBuilder.bind(new NullSafeValueProvider<T, V>() {
            @Override
            public V getValue(T bean) {
                return bindingValueGetter.getValue(bean);
            }
        }, new NullSafeSetter<T, V>() {
            @Override
            protected void setValue(T bean, V value) {
                bindingValueSetter.setValue(bean, value);
            }
        });
    }

    public static <T, V> Binder.Binding<T, V> bindRequiredField(Binder.BindingBuilder<T, V> bindingBuilder,
                                                                BindingValueSetter<T, V> bindingValueSetter,
                                                                BindingValueGetter<T, V> bindingValueGetter) {
        // The name comes from the field's own label. A field without HasLabel passes null, which
        // selects the generic message.
        return bindRequiredField(bindingBuilder, determineRequiredFieldLabel(bindingBuilder.getField()),
                bindingValueSetter, bindingValueGetter);
    }

    public static <T, V> Binder.Binding<T, V> bindRequiredField(Binder.BindingBuilder<T, V> bindingBuilder,
                                                                String fieldName,
                                                                BindingValueSetter<T, V> bindingValueSetter,
                                                                BindingValueGetter<T, V> bindingValueGetter) {
        return bindField(bindingBuilder.asRequired(determineRequiredErrorMessage(fieldName)), bindingValueSetter, bindingValueGetter);
    }

    private static String determineRequiredFieldLabel(HasValue<?, ?> field) {
        String label = null;
        if (field instanceof HasLabel) {
            label = ((HasLabel) field).getLabel();
        }
        return label;
    }

    /**
     * For example, a field labelled Email gets the form.field.isMandatory text filled with Email.
     * A null name falls back to form.field.fieldIsMandatory with no argument.
     */
    private static String determineRequiredErrorMessage(String fieldName) {
        if (fieldName != null) {
            return Translations.translate("form.field.isMandatory", fieldName);
        }
        return Translations.translate("form.field.fieldIsMandatory");
    }
}
