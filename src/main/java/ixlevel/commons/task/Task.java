package ixlevel.commons.task;

import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Set;

/**
 * An AsyncTask that reports its start and end to {@link TaskListener}s. Subclasses notify the
 * listeners from onPreExecute and onPostExecute.
 */
public abstract class Task extends AsyncTask {

  protected final Set<TaskListener> listeners = new HashSet<>();

  public void addListener(TaskListener listener) {
    listeners.add(listener);
  }

  /**
   * Runs the task with no parameters. The empty array is a Void[], which the subclasses'
   * doInBackground(Void...) expects; the raw execute() would hand them an Object[].
   */
  public final AsyncTask execute() {
    return execute((Object[]) new Void[0]);
  }
}
