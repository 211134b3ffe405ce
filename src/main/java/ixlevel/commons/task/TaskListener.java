package ixlevel.commons.task;

/**
 * Callbacks for the start and end of a Task.
 */
public interface TaskListener {

  void onTaskStarted();
  void onTaskFinished(boolean success);

  /** A {@link TaskListener} that ignores all callbacks. */
  public static class TaskListenerAdapter implements TaskListener {
    
    @Override
    public void onTaskStarted() {}
    
    @Override
    public void onTaskFinished(boolean result) {}
  }
}
