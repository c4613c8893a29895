package com.zaltetia.ragib.appbackup.iap.concurrent;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadController
{
    private final HandlerThread handlerThread;
    private final Handler handler;

    public HandlerThreadController(String HandlerThreadName)
    {
        this.handlerThread = new HandlerThread(HandlerThreadName);
        // Must be started before getLooper(), which waits for the looper and returns null if the
        // thread is not alive.
        this.handlerThread.start();

        this.handler = new Handler(this.handlerThread.getLooper());
    }

    // Posts the runnable object to the thread if the thread hasn't been quitted yet.
    public void post(Runnable r)
    {
        this.handler.post(r);
    }

    // Posts the runnable object to the thread and quits the thread eventually when the task finishes.
    public void postAndQuit(Runnable r)
    {
        this.handler.post(r);
        // quitSafely still runs messages already queued, including r. Later posts are dropped.
        this.handlerThread.quitSafely(); // Quit the thread as soon as the task finishes on the thread.
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public Handler getHandler() {
        return handler;
    }

    // Quits the thread as soon as possible after finishing the current task.
    public void quit()
    {
        this.handlerThread.quitSafely();
    }
}
