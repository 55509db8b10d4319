/*
 * Sends work either to a fixed pool of two background threads or to a Handler on the main looper.
 * Work for the main thread runs at once when the caller is already on it and is posted otherwise;
 * delayed work of either kind is first scheduled on the main handler.
 */
package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    static Handler sHandler = new Handler(Looper.getMainLooper());
    static Executor defaultExecutor = Executors.newFixedThreadPool(2);
    /**
     * Removes only Runnables posted to the main handler under this same object; delayed background
     * work is posted as a wrapping lambda, so passing the original runnable does not match it.
     */
    public static void cancel(Runnable runnable){
        if (sHandler !=null) sHandler.removeCallbacks(runnable);
    }
    public static void executeOnBackground(Runnable runnable){
        defaultExecutor.execute(runnable);
    }

    public static void executeOnMainThread(final Runnable runnable){
        if (sHandler ==null){
            sHandler = new Handler(Looper.getMainLooper());
        }

        // On the main thread the runnable runs synchronously before this method returns; from any
        // other thread it is queued behind earlier posts.
        if (Thread.currentThread()== Looper.getMainLooper().getThread()){
            runnable.run();
        }else {
            sHandler.post(runnable);
        }

    }


    public static void executeOnBackground(final Runnable runnable,  long delayMillis){
        if (sHandler ==null){
            sHandler = new Handler(Looper.getMainLooper());
        }
        // The delay is counted on the main looper, then the runnable is handed to the background
        // pool.
        sHandler.postDelayed(()-> executeOnBackground(runnable),delayMillis);
    }

    public static void executeOnMainThread(Runnable runnable,  long delayMillis){
        if (sHandler ==null){
            sHandler = new Handler(Looper.getMainLooper());
        }
        // Always posts, even from the main thread.
        sHandler.postDelayed(runnable,delayMillis);
    }
}
