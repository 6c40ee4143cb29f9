package be.tallenex.vaadincommon.ui.components.masterdetail;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Optional;

/**
 * Pairs a bean with the editor mode. Both are never null. Read-only is false unless it is set.
 */
public class DetailModel<T> {

  private DetailModelMode mode;
  private T bean;
  private boolean readOnly;

  /**
   * Private, so a model can only be made through newModel or editModel.
   */
  private DetailModel(@NotNull DetailModelMode mode, @NotNull T bean) {
    this.mode = Objects.requireNonNull(mode, "mode must not be null");
    this.bean = Objects.requireNonNull(bean, "bean must not be null");
  }

  public static <T> DetailModel<T> newModel(@NotNull T bean) {
    return new DetailModel<>(DetailModelMode.NEW, bean);
  }

  public static <T> DetailModel<T> editModel(@NotNull T bean) {
    return new DetailModel<>(DetailModelMode.EDIT, bean);
  }

  public DetailModelMode getMode() {
    return mode;
  }

  public T getBean() {
    return bean;
  }

  /**
   * Changes this instance and returns it for chaining, as in editModel(bean).readOnly(true).
   */
  public DetailModel<T> readOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  /**
   * Safely return the bean of the model.
   *
   * @param model the model
   * @param <T>   the type
   * @return the bean  or null, if the model is null
   */
  public static <T> T getBean(DetailModel<T> model) {
    // A null model gives a null bean instead of an exception.
    return Optional.ofNullable(model).map(m -> m.getBean()).orElse(null);
  }

  public boolean isReadOnly() {
    return readOnly;
  }
}
