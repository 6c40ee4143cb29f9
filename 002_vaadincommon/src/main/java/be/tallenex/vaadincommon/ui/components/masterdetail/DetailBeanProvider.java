package be.tallenex.vaadincommon.ui.components.masterdetail;

/**
 * Provides the bean for an editorView.
 *
 * @param <T> the bean type
 */
public interface DetailBeanProvider<T> {
  /**
   * Supplies the bean the editor view works on.
   */
  T getBean();
}
