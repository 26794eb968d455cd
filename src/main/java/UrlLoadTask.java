/*
 * Runs one request as a task: doWork sends url and body through LicenseChecker.sendRequest with
 * itself as callback, and onResponse passes the result to the controller.
 */
import java.io.InputStream;

final class UrlLoadTask extends TaskRunnable implements ResponseCallback {
	private final String url;
	private final String body;

	public UrlLoadTask(LicenseChecker host, String url, String body) {
		super(host);
		this.url = url;
		this.body = body;
	}

	protected final void doWork() {
		LicenseChecker.sendRequest(this.controller, this, this.url, this.body);
	}

	public final void onResponse(int statusCode, String statusMessage, String contentType, InputStream stream) {
		this.controller.onResponse(statusCode, statusMessage, contentType, stream);
	}
}
