/*
 * Base for background tasks that report completion to listeners held through soft references, so
 * the task alone does not keep a listener reachable. Subclasses do their work off the UI thread
 * and call notifyListeners when done, passing themselves so a listener can tell tasks apart by
 * getTaskId.
 */
package com.drarerex.android.idchecker.task;

import android.os.AsyncTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseTask extends AsyncTask<Void, Void, Void> {
    protected List<SoftReference<TaskListener>> mTaskListenerRefs;

    public BaseTask() {
        mTaskListenerRefs = new ArrayList<SoftReference<TaskListener>>();
    }

    /**
     * Adds the listener only if no live reference already holds one equal to it; cleared
     * references are skipped here, not purged.
     */
    public void registerListener(TaskListener l) {
        if (mTaskListenerRefs != null) {
            boolean registered = false;
            for (SoftReference<TaskListener> ref : mTaskListenerRefs) {
                if (ref.get() != null) {
                    if (ref.get().equals(l)) {
                        registered = true;
                        break;
                    }
                }
            }
            if (!registered) {
                mTaskListenerRefs.add(new SoftReference<TaskListener>(l));
            }
        }
    }

    public void unregisterListener(TaskListener l) {
        if (mTaskListenerRefs != null) {
            for (SoftReference<TaskListener> ref : mTaskListenerRefs) {
                if (ref.get() != null) {
                    if (ref.get().equals(l)) {
                        // Stopping right after the removal matters: continuing the for-each over a
                        // list that was just changed would throw ConcurrentModificationException.
                        mTaskListenerRefs.remove(ref);
                        break;
                    }
                }
            }
        }
    }

    public void clearListeners() {
        if (mTaskListenerRefs != null) {
            mTaskListenerRefs.clear();
        }
    }

    public void notifyListeners() {
        if (mTaskListenerRefs != null) {
            // Walks a copy, so a listener may register or unregister from inside onTaskFinished
            // without disturbing the loop.
            for (SoftReference<TaskListener> ref : new ArrayList<SoftReference<TaskListener>>(mTaskListenerRefs)) {
                if (ref.get() != null) {
                    ref.get().onTaskFinished(this);
                }
            }
        }
    }

    public abstract String getTaskId();
}
