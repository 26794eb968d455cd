/**
 * Start, success and failure notices of a background task.
 */
interface TaskCallback {
    void onStart();

    void onSuccess();

    void onFailure(Exception reason);
}
