import java.io.InputStream;

final class UrlLoadTask extends TaskRunnable implements ResponseCallback {
	private final String url;
	private final String requestTag;

	public UrlLoadTask(LicenseChecker host, String url, String tag) {
		super(host);
		this.url = url;
		this.requestTag = tag;
	}

	protected final void doWork() {
		LicenseChecker.sendRequest(this.controller, this, this.url, this.requestTag);
	}

	public final void onResponse(int statusCode, String statusMessage, String contentType, InputStream stream) {
		this.controller.onResponse(statusCode, statusMessage, contentType, stream);
	}
}
