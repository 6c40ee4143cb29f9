/*
 * Callback that receives either an asynchronous operation's result or its failure.
 */
package be.tallenex.vaadincommon.core.ui.util;

public interface AsyncResult<T> {
	void success(T result);
	void failure(Throwable message);
}
