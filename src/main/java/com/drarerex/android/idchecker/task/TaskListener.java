/*
 * Callback through which a finished BaseTask is handed to its listeners.
 */
package com.drarerex.android.idchecker.task;

public interface TaskListener {

    void onTaskFinished(BaseTask task);
}
