/**
 * Base task that runs doWork, which subclasses override, and reports through an optional callback:
 * onStart first, onSuccess after a normal return, and onFailure with the exception if doWork,
 * onStart or onSuccess throws. With no callback set, exceptions are swallowed.
 */
class TaskRunnable
        implements Runnable {
    protected final LicenseChecker controller;

    public TaskRunnable(LicenseChecker licenseChecker) {
        controller = licenseChecker;
    }

    public final void run() {
        try {
            if (callback != null)
                callback.onStart();
            doWork();
            if (callback != null)
                callback.onSuccess();
        } catch (Exception exception) {
            if (callback != null)
                callback.onFailure(exception);
        }
    }

    protected void doWork() {
    }

    public final void setCallback(TaskCallback taskCallback) {
        callback = taskCallback;
    }

    private TaskCallback callback;
}
