package com.zaltetia.ragib.appbackup.iap.concurrent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// An utility class for allowing to run heavy I/O tasks in background safely, while showing a loader dialog.
public class AtomicWorker
{
    private final Activity activity;
    private final View loaderView;
    private final SwipeRefreshLayout refresherRef;
    /**
     * Stays null in the SwipeRefreshLayout mode; run() checks before each use.
     */
    private AlertDialog dialog;

    // Creates this worker object with the given loader layout id.

    /**
     * @param activity
     * This is the activity context in which this object will be created and used.
     * Usually, you want to pass value using "this" keyword from a listener inside an activity.
     * To get the activity context inside a fragment class, use "requireActivity()" method.
     * @param loadingStatusIndicatorResId
     * This is the layout resource id of a loading status indicator that will be inflated and
     * displayed while the task runs in background.
     * @param dimBackground
     * Whether the background will be dimmed while performing the task.
     * @param transparentDialogBg
     * Whether the background of the dialog layout will be transparent or not.
     */
    public AtomicWorker(Activity activity, int loadingStatusIndicatorResId, boolean dimBackground, boolean transparentDialogBg)
    {
        this.activity = activity;
        // Inflated with no parent, so the layout's root layout params are not applied; the dialog
        // supplies the container.
        this.loaderView = activity.getLayoutInflater().inflate(loadingStatusIndicatorResId, null);
        this.refresherRef = null;
        this.dialog = new AlertDialog.Builder(activity)
                .setView(this.loaderView)
                .setCancelable(false)
                .create();

        // getWindow() may return null, in which case both window settings below are skipped.
        Window window = this.dialog.getWindow();

        if(window != null) {
            // Remove the background dim unless it was requested:
            if(!dimBackground) {
                // Dialog windows dim what is behind them by default, so dimming is removed rather
                // than added.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            // Make the bg transparent if requested:
            if(transparentDialogBg) {
                // Without this, the dialog's default frame is drawn around the loader view.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    // Creates this worker object with the given loader view.

    /**
     * @param activity
     * This is the activity context in which this object will be created and used.
     * Usually, you want to pass value using "this" keyword from a listener inside an activity.
     * To get the activity context inside a fragment class, use "requireActivity()" method.
     * @param loadingStatusIndicatorView
     * This is the view of a loading status indicator that you
     * want to use as loader while the task runs in background.
     */
    public AtomicWorker(Activity activity, View loadingStatusIndicatorView)
    {
        this.activity = activity;
        this.loaderView = loadingStatusIndicatorView;
        this.refresherRef = null;
        this.dialog = new AlertDialog.Builder(activity)
                .setView(this.loaderView)
                .setCancelable(false)
                .create();
    }

    /**
     * This type of AtomicWorker does not use any dialog, rather it shows the refresh indicator of the given SwipeRefreshLayout.
     * This has all the properties of a plain AtomicWorker object.
     * It will start showing loading indication after "run()" method is invoked.
     * You don't have to explicitly cancel that refreshing indication, rather that will be
     * automatically stopped on your behalf after finishing the background task!
     */
    public AtomicWorker(Activity activity, SwipeRefreshLayout srlScrollController)
    {
        this.activity = activity;
        // There is no loader view in this mode, so run() never shows a dialog here.
        this.loaderView = null;
        this.refresherRef = srlScrollController;
    }

    public interface AtomicWorkerInterface
    {
        void doWork();
    }

    /**
     * Each call starts its own thread and runs doWork on it, between posted steps that show and
     * then hide the loaders on the UI thread.
     */
    public void run(AtomicWorkerInterface atomicTaskCallback)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // This section will run on UI thread!
                        // Start showing the loaders as the background task will start now.

                        if(refresherRef != null) {
                            refresherRef.setRefreshing(true);
                        }

                        // Checks loaderView rather than dialog. Both are set in the dialog
                        // constructors and both are null in the refresh mode.
                        if(loaderView != null) {
                            dialog.show();
                        }
                    }
                });

                // Blocks this worker thread until the task returns.
                atomicTaskCallback.doWork(); // This will run on a separate worker thread (not on UI thread)!

                // Posted only after doWork returns, so the loaders hide when the task ends.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This section will run on UI thread!
                        // Hide the loaders as the background task has finished.

                        if(dialog != null) {
                            dialog.dismiss();
                        }

                        if(refresherRef != null) {
                            refresherRef.setRefreshing(false);
                        }
                    }
                });
            }
        }).start();
    }
}
