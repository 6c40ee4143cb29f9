/*
 * Single-method contract for supplying the bean that a detail view works on.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail;

public interface DetailBeanProvider<T> {
	T getBean();
}
