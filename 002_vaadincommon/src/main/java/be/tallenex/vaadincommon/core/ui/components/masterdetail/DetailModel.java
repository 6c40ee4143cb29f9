/*
 * Pairs a non-null bean with whether it is being created or edited, plus a read-only flag that
 * defaults to false. Instances come only from newModel or editModel.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Optional;

public class DetailModel<T> {
	private DetailModelMode mode;
	private T bean;
	private boolean readOnly;
	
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
	 * Mutates and returns this same instance, so it can be chained onto a factory call.
	 */
	public DetailModel<T> readOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}
	
	public static <T> T getBean(DetailModel<T> model) {
		// Null-safe accessor: a null model yields null, and otherwise it returns the bean, which
		// the constructor guarantees is non-null.
		return Optional.ofNullable(model).map(m -> m.getBean()).orElse(null);
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
}
