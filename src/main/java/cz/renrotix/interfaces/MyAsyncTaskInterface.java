/*
 * Task contract pairing a work step that returns an Object with a completion step that takes one.
 */
package cz.renrotix.interfaces;

public interface MyAsyncTaskInterface {
	 Object onDoing();
	 void onDone(Object result);
}
