/*
 * Process-wide registry of worker threads that turns app events into pause, resume and finish
 * calls. The single instance subscribes to event ids 41 to 44 and 47 when the class is first
 * initialized. Registration, removal and every broadcast take the same lock, so the list cannot
 * change during a loop.
 */
package unnamed;

import java.util.Vector;

public final class TaskManager implements AppEventHandler {
  private Vector tasks = new Vector();
  private Lock lock = new Lock("WorkerThreadManager");
  private static TaskManager instance = new TaskManager();

  private TaskManager() {
    unnamed.EventQueue.subscribe(this, 43, null);
    unnamed.EventQueue.subscribe(this, 44, null);
    unnamed.EventQueue.subscribe(this, 42, null);
    unnamed.EventQueue.subscribe(this, 41, null);
    unnamed.EventQueue.subscribe(this, 47, null);
  }

  /**
   * A thread already in the list, as judged by equals, is not added a second time.
   */
  public static final void registerTask(PausableWorkerThread task) {
    instance.lock.acquire();
    try {
      if (instance.tasks.indexOf(task) < 0) {
        instance.tasks.addElement(task);
      }
    } finally {
      instance.lock.release();
    }
  }

  public static final void unregisterTask(PausableWorkerThread task) {
    instance.lock.acquire();
    try {
      instance.tasks.removeElement(task);
    } finally {
      instance.lock.release();
    }
  }

  /**
   * Calls finishWork on every registered thread, whatever its flags.
   */
  private void runAll() {
    this.lock.acquire();
    try {
      int elementCount = this.tasks.size();
      PausableWorkerThread thread = null;
      for (int i = 0; i < elementCount; i++) {
        thread = (PausableWorkerThread) this.tasks.elementAt(i);
        thread.finishWork();
      }
    } finally {
      this.lock.release();
    }
  }

  /**
   * Calls pauseWork on enabled threads, or on threads with stopRequested when isPauseEvent is
   * true.
   */
  private void notifyTasks(boolean isPauseEvent) {
    this.lock.acquire();
    try {
      int elementCount = this.tasks.size();
      PausableWorkerThread thread = null;
      for (int i = 0; i < elementCount; i++) {
        thread = (PausableWorkerThread) this.tasks.elementAt(i);
        if (((!isPauseEvent) && (thread.enabled)) ||
            ((isPauseEvent) && (thread.stopRequested))) {
          thread.pauseWork();
        }
      }
    } finally {
      this.lock.release();
    }
  }

  /**
   * Calls resumeWork on enabled threads, or on threads with stopRequested when isFinishEvent is
   * true.
   */
  private void runTasks(boolean isFinishEvent) {
    this.lock.acquire();
    try {
      int elementCount = this.tasks.size();
      PausableWorkerThread thread = null;
      for (int i = 0; i < elementCount; i++) {
        thread = (PausableWorkerThread) this.tasks.elementAt(i);
        if (((!isFinishEvent) && (thread.enabled)) ||
            ((isFinishEvent) && (thread.stopRequested))) {
          thread.resumeWork();
        }
      }
    } finally {
      this.lock.release();
    }
  }

  /**
   * Ids other than these five do nothing here. 41 and 42 pass true, so they reach only threads
   * with stopRequested; 44 and 43 reach only enabled threads.
   */
  public final void handle(AppEvent event) {
    // 44 and 41 resume, 43 and 42 pause, and 47 finishes every registered thread.
    switch (event.type) {
      case 44:
      case 41:
        runTasks(event.type == 41);
        break;
      case 43:
      case 42:
        notifyTasks(event.type == 42);
        break;
      case 47:
        runAll();
        break;
    }
  }
}
