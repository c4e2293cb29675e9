package cz.renrotix.classes;

import android.os.Handler;
import android.os.Looper;

import cz.renrotix.interfaces.MyAsyncTaskInterface;

/**
 * Runs onDoing on a background thread, then hands its result to onDone on the UI thread.
 */
public class MyAsyncTask {

    /**
     * Each call starts a new thread. onDoing must not touch views, and onDone runs later on the
     * main thread even if the screen has closed.
     */
    public void execute(final MyAsyncTaskInterface task) {
        // The handler is bound to the main looper, so execute itself may be called from any
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = task.onDoing();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onDone(result);
                    }
                });
            }
        }).start();
    }

}
