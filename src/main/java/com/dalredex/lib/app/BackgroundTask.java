package com.dalredex.lib.app;

import android.os.AsyncTask;

public abstract class BackgroundTask<T>
{

    private boolean done;
    private AsyncTask<Void, Void, T> task;

    public BackgroundTask()
    {
    }

    /**
     * Call only after execute(); task is null until then.
     */
    public void cancel()
    {
        if(!done)
            task.cancel(true);
    }

    public void execute()
    {
        // A fresh AsyncTask is made on each call, since one instance can run only once; cancel()
        // acts on the latest.
        task = new AsyncTask<Void, Void, T>() {

            private Exception exception;

            protected T doInBackground(Void... avoid)
            {
                T obj;
                try
                {
                    obj = runBackgroundTask();
                }
                catch(Exception exception1)
                {
                    // Remembered so onPostExecute can report it on the UI thread
                    exception = exception1;
                    obj = null;
                }
                return obj;
            }

            protected void onPostExecute(T obj)
            {
                // Set before any callback, so calling cancel() from inside a callback does
                // nothing.
                done = true;
                if(isCancelled())
                {
                    onCancel();
                    return;
                }
                // A failure also yields null, so the exception, not the value, picks the callback.
                if(exception != null)
                {
                    onError(exception);
                    return;
                } else
                {
                    onSuccess(obj);
                    return;
                }
            }

            // A cancelled AsyncTask reports here instead of in onPostExecute.
            protected void onCancelled(T obj)
            {
                done = true;
                onCancel();
            }
        };
        done = false;
        Void avoid[] = new Void[0];
        task.execute(avoid);
    }

    public abstract void onCancel();

    public abstract void onError(Exception exception);

    public abstract void onSuccess(T obj);

    public abstract T runBackgroundTask()
        throws Exception;
}
