package com.zaltetia.ragib.appbackup.iap.concurrent;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltetia.ragib.appbackup.iap.R;

import java.util.ArrayList;
import java.util.List;

// An utility class that simplifies the job of executing a batch of tasks sequentially in a background thread while showing those progress to the user in a nice way.
public class BatchWorker
{
    /**
     * Drives one pass over taskComponents. onPreWork, the getCurrent messages and onPostWork run
     * on the UI thread. onTaskRepeat runs on the background thread.
     */
    private final Activity activity;
    private final List<?> taskComponents;
    private final String dialogTitle, initialMessage, finalMessage;
    private final boolean initiallyIndeterminate, finallyIndeterminate;
    private final BatchWorkerInterface workerInterface;
    private final List<BatchWorkerUnitResult> resultComponents;
    /**
     * Cleared by the Cancel button. The loop reads it before each item, so the item in progress
     * still finishes.
     */
    private volatile boolean mainSwitch;
    private final AlertDialog alertDialog;
    private final View batch_worker_ui;
    private final TextView component_desc, progress_desc;
    private final ProgressBar progress_indicator;

    /**
     * @param activity
     * It should always be an activity context.
     *
     * @param componentsList
     * This is the primary list object that you want to loop through one element by one and perform operations on them by yourself.
     */
    public BatchWorker(Activity activity, List<?> componentsList, String dialogTitle, String initialMessage, String finalMessage, boolean initiallyIndeterminate, boolean finallyIndeterminate, BatchWorkerInterface workerInterface)
    {
        this.activity = activity;
        this.taskComponents = componentsList;
        this.dialogTitle = dialogTitle;
        this.initialMessage = initialMessage;
        this.finalMessage = finalMessage;
        this.initiallyIndeterminate = initiallyIndeterminate;
        this.finallyIndeterminate = finallyIndeterminate;
        this.workerInterface = workerInterface;
        this.resultComponents = new ArrayList<>(0);
        this.mainSwitch = true; // Turn on the main switch to get prepared to run the first element.

        this.batch_worker_ui = activity.getLayoutInflater().inflate(R.layout.batch_worker_ui, null, false);
        this.component_desc = batch_worker_ui.findViewById(R.id.component_desc);
        this.progress_desc = batch_worker_ui.findViewById(R.id.progress_desc);
        this.progress_indicator = batch_worker_ui.findViewById(R.id.progress_indicator);

        // Worker UI view settings...
        this.progress_desc.setText(null);
        this.component_desc.setText(initialMessage);
        // One progress step per component. An empty list gives a max of 0, the loop never runs,
        // and onPostWork gets an empty list.
        this.progress_indicator.setMax(componentsList.size());
        this.progress_indicator.setIndeterminate(initiallyIndeterminate);

        // Initializing the alert dialog object using the settings specified by the parent activity...
        this.alertDialog = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setView(this.batch_worker_ui)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel_btn_text, null)
                .create();
    }

    // Starts the driver.
    public void start()
    {
        // Lets the same worker be started again without carrying over earlier results.
        this.resultComponents.clear(); // Empty the result list if it wasn't empty for some reason...
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                //------------------------ MAIN TASK SECTION --------------------------

                // First, show the alert dialog in which this operation will take place...
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.show();
                        // Set on the shown button, Cancel keeps the dialog open so the stopping state stays visible.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // The user wants to cancel the task running right now.
                                // Set the main switch to false so that we can know later from inside the task loop.
                                mainSwitch = false;

                                // As we can't stop/abort the currently running task immediately, just make the spinner continuously spinning
                                // to show the user that this operation won't complete anymore & it's being cancelled right now.

                                progress_desc.setText(null); // Can't compute this now as the user wants this process to stop...
                                component_desc.setText(R.string.stopping_str);
                                progress_indicator.setIndeterminate(true);
                            }
                        });
                        // Runs on the UI thread once posted; the loop below does not wait for it.
                        workerInterface.onPreWork(taskComponents);

                    }
                });

                // Task info collection must start from somewhere (exactly from the first element!)...
                for(int i = 0; mainSwitch && i < taskComponents.size(); i++)
                {
                    final int finalI = i;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Switches from the initial indeterminate state to counted progress on
                            // the first item.
                            if(progress_indicator.isIndeterminate()) {
                                progress_indicator.setIndeterminate(false);
                            }
                            component_desc.setText(workerInterface.getCurrentInfoMessage(taskComponents, finalI));
                            // For 5 components at index 2, currentIteration is 2, lastIteration is
                            // 4 and the bar shows 3 of 5.
                            progress_desc.setText(workerInterface.getCurrentProgressMessage(taskComponents, finalI, taskComponents.size() - 1));
                            progress_indicator.setProgress(finalI + 1);
                        }
                    });

                    // Repeat the expression block after getting each element from inside the list...
                    resultComponents.add(workerInterface.onTaskRepeat(taskComponents, i));
                }

                // This is also true when Cancel is pressed after the last item, so onPostWork then
                // gets an empty list too.
                if(!mainSwitch) {
                    // The user has cancelled the operation, so the partial results are discarded.
                    resultComponents.clear();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress_desc.setText(null);
                        component_desc.setText(finalMessage);
                        progress_indicator.setIndeterminate(finallyIndeterminate);

                        // Gets one result per processed item, in list order, or an empty list
                        // after a cancel.
                        workerInterface.onPostWork(resultComponents);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        backgroundThread.start();
    }

    public interface BatchWorkerInterface
    {
        void onPreWork(List<?> taskComponents);
        BatchWorkerUnitResult onTaskRepeat(List<?> taskComponents, int currentIteration);
        String getCurrentInfoMessage(List<?> taskComponents, int currentIteration);
        String getCurrentProgressMessage(List<?> taskComponents, int currentIteration, int lastIteration);
        void onPostWork(List<BatchWorkerUnitResult> resultComponents);
    }
}
