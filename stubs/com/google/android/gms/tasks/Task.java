// Stand-in for the Play services Task: a task that is already complete, with a result or a failure.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result of a successful task; a failed task throws its failure wrapped in RuntimeExecutionException. */
    public abstract TResult getResult();

    /** The failure of a failed task, or null. */
    public abstract Exception getException();

    /** Calls the listener with this task; a completed task calls it at once. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
