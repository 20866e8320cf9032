/*
 * Runs a subclass's runBackgroundTask on an Android AsyncTask worker thread, then calls one of
 * onSuccess, onError or onCancel on the UI thread. Each execute call builds a fresh AsyncTask, and
 * cancel interrupts it only while done is false.
 */
package com.dalredex.lib.app;

import android.os.AsyncTask;

public abstract class BackgroundTask<T>
{

    /**
     * Set true once a result or cancellation has been handed to the subclass.
     */
    private boolean done;
    private AsyncTask<Void, Void, T> task;

    public void cancel()
    {
        if(!done)
            task.cancel(true);
    }

    public void execute()
    {
        task = new AsyncTask<Void, Void, T>() {

            private Exception exception;

            protected T doInBackground(Void... params)
            {
                try
                {
                    return runBackgroundTask();
                }
                catch(Exception e)
                {
                    // Remembered so onPostExecute can report it on the UI thread
                    exception = e;
                    // The null result reaches onPostExecute, which sees the stored exception and
                    // calls onError instead of onSuccess.
                    return null;
                }
            }

            protected void onPostExecute(T result)
            {
                done = true;
                if(isCancelled())
                {
                    onCancel();
                    return;
                }
                if(exception != null)
                {
                    onError(exception);
                } else
                {
                    onSuccess(result);
                }
            }

            // A cancelled AsyncTask reports here instead of in onPostExecute.
            protected void onCancelled(T result)
            {
                done = true;
                onCancel();
            }
        };
        // Reset on each run so cancel can reach the new task.
        done = false;
        task.execute();
    }

    public abstract void onCancel();

    public abstract void onError(Exception exception);

    public abstract void onSuccess(T result);

    public abstract T runBackgroundTask()
        throws Exception;
}
