/*
 * Shows a progress dialog while a Task runs and keeps it across activity recreation. startTask
 * stores the dialog's title and message resources, registers the fragment as the task's listener
 * and executes it. onTaskStarted opens the dialog and onTaskFinished closes it. Because the
 * instance is retained, isRunning survives a configuration change: onDetach closes the dialog tied
 * to the old activity, and onActivityCreated reopens it on the new one while the task is still
 * running.
 */
package ixlevel.commons.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ixlevel.commons.R;
import ixlevel.utils.assertion.Assertion;

public class TaskFragment extends Fragment implements TaskListener {

  private boolean isRunning;
  private ProgressDialog dialog;
  
  private int dialogTitleResource;
  private int dialogMessageResource;
  
  private void maybeDismissDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }
  
  private void showDialog() {
    String title = getActivity().getResources().getString(dialogTitleResource);
    String message = getActivity().getResources().getString(dialogMessageResource);
    
    // The dialog is indeterminate and not cancelable, so the user cannot close it before
    // onTaskFinished.
    dialog =
        ProgressDialog.show(getActivity(), title, message, true, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // If we're still running, show the dialog. Otherwise, the dialog is auto dismissed
    // or was already dismissed.
    if (isRunning) {
      showDialog();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Retaining the instance keeps isRunning and the dialog resources when the activity is
    // recreated; without it onActivityCreated would never see a running task.
    setRetainInstance(true);
  }
  
  @Override
  public void onDetach() {
    maybeDismissDialog();
    
    super.onDetach();
  }
  
  @Override
  public void onTaskFinished(boolean success) {
    maybeDismissDialog();
    isRunning = false;
  }

  @Override
  public void onTaskStarted() {
    isRunning = true;
    
    // Only one dialog may be open, so a task is expected to start only after the previous one has
    // finished.
    Assertion.assertTrue(dialog == null);
    showDialog();
    
  }

  public void startTask(Task task) {
    startTask(task, R.string.generic_dialog_title, R.string.generic_dialog_message);
  }
  
  public void startTask(Task task, int dialogTitleResource, int dialogMessageResource) {
    this.dialogTitleResource = dialogTitleResource;
    this.dialogMessageResource = dialogMessageResource;
    
    task.addListener(this);
    task.execute();
  }
}
