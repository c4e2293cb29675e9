/*
 * Generic callback that hands one result of type T to its implementer.
 */
package cz.renrotix.interfaces;

public interface MyResultInterface<T> {
	 void onDone(T result);
}
