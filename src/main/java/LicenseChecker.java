/*
 * Checks the licence and runs the screens around the game: ad pages, the portal menu and pages
 * fetched from the server. checkAsync posts the key and stored report and TOC values to the URL
 * named by the suite property; run starts a UrlLoadTask thread, and the answer reaches onResponse,
 * which splits the body into parts for whichever StreamCallback run last stored in target. Pages
 * are built by onStream from a binary record format into text, links, fields and buttons, whose
 * selection calls run again. showAds walks the cached ads one by one and then opens the portal
 * menu or ends the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The licence check and the wrapper's screens: the ads, the portal menu and its pages.
public final class LicenseChecker extends Form implements CommandListener, StreamCallback {
	// The suite's property that names the licence server.
	public static final String URL_PROPERTY = "LicenseServerURL";
	/**
	 * nextAd skips this many bytes at the start of each cached ad before reading its part.
	 */
	public static final byte[] cacheHeader = {'H', 'A', 'D', 1};

	public final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Its alt starts with "cmd:", which commandAction treats as a request for the next ad.
	 */
	private final Command nextCommand = new LabeledCommand("cmd:next", "Next", Command.OK, 1);
	private final Command selectCommand = new Command("Select", Command.ITEM, 1);

	private final MIDlet midlet;
	private WRAPPER app;
	private String key;
	private String adTag;
	final AdCacheManager adCache;
	/**
	 * Set by run and read by onResponse on the loader thread, so an answer goes to the target of
	 * the latest run.
	 */
	private StreamCallback target;
	private StringItem waitText;
	/**
	 * Set by an 'f' record; later 'i' and 's' records attach to it, so a page must send its 'f'
	 * record before them; onBegin clears it.
	 */
	private FormSubmitListener pageForm;
	private byte[] adIds;
	/**
	 * Position of the next ad in adIds; nextAd advances it before loading.
	 */
	private int adIndex;
	/**
	 * Chooses what follows the last ad: the portal menu when true, the MIDlet's end when false.
	 */
	private boolean adsAtStart;

	public LicenseChecker(MIDlet midlet) {
		super(null);
		this.midlet = midlet;
		this.adCache = new AdCacheManager(this);
		this.setCommandListener(this);
	}

	/**
	 * Trims first, and any exception, null included, gives the fallback: " 42 " gives 42, "4x" the
	 * fallback.
	 */
	public static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Only the exact lowercase words count; "TRUE" or null gives the fallback.
	 */
	public static boolean parseBoolean(String text, boolean fallback) {
		if ("true".equals(text)) {
			return true;
		}
		return "false".equals(text) ? false : fallback;
	}

	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static int randomInt(Random random, int n) {
		return random.nextInt(n);
	}

	// Reads from offset until the buffer is full or the stream ends.
	public static int readFully(InputStream stream, int offset, byte[] buffer) throws IOException {
		int read;
		while (offset < buffer.length && (read = stream.read(buffer, offset, buffer.length - offset)) != -1) {
			offset += read;
		}
		return offset;
	}

	// Appends a name=value pair of a query or form body, URL-encoded.
	public static void appendParam(StringBuffer buffer, String name, String value) {
		// The ampersand goes only between pairs, so a fresh buffer starts with the first name.
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		buffer.append(encode(name)).append('=').append(encode(value == null ? "" : value));
	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping letters, digits and "-_.~": a space becomes %20 and
	 * "é" becomes %C3%A9. An UnsupportedEncodingException is an IOException, hence the fallback to
	 * the platform encoding.
	 */
	private static String encode(String text) {
		StringBuffer buffer = new StringBuffer();
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 255;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
				buffer.append((char) b);
			} else {
				buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return buffer.toString();
	}

	// GET when body is null, else POST of a form body; the answer goes to callback.
	public static void sendRequest(LicenseChecker checker, ResponseCallback callback, String url, String body) {
		HttpConnection connection = null;
		InputStream stream = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			if (body != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.openOutputStream();
				// The body built by appendParam is pure ASCII, so the default encoding writes the
				// same bytes.
				out.write(body.getBytes());
				out.close();
			}
			int status = connection.getResponseCode();
			// The stream is opened only on 200; for other statuses the callback gets null and must
			// judge by the status.
			if (status == HttpConnection.HTTP_OK) {
				stream = connection.openInputStream();
			}
			callback.onResponse(status, connection.getResponseMessage(), connection.getType(), stream);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			// The stream closes after the callback returns, so the callback must read everything
			// it needs before returning.
			try {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final void setApp(WRAPPER app) {
		this.app = app;
	}

	public final MIDlet getMidlet() {
		return this.midlet;
	}

	public final LicenseChecker getController() {
		return this;
	}

	public final String getAdTag() {
		return this.adTag;
	}

	public final void setID(String id) {
		AdCacheManager.putTocEntry('t', id);
	}

	private void show(Displayable displayable) {
		Display.getDisplay(this.midlet).setCurrent(displayable);
	}

	/**
	 * Removes every item, the title and the three commands, so each page and error starts from an
	 * empty form.
	 */
	private void clear() {
		this.deleteAll();
		this.setTitle(null);
		this.removeCommand(this.exitCommand);
		this.removeCommand(this.backCommand);
		this.removeCommand(this.nextCommand);
	}

	// Asks the licence server; its answer goes to the ad cache.
	public final void checkAsync() {
		// The licence server URL is kept as adTag and is also the request URL.
		this.adTag = this.midlet.getAppProperty(URL_PROPERTY);
		StringBuffer body = new StringBuffer();
		appendParam(body, "key", this.key);
		RecordStore store = null;
		try {
			// Opened without creating it; when the store is missing the exception is swallowed and
			// no report is sent.
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			appendParam(body, "report", AdCacheManager.readStringRecord(store, 5, ""));
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
		if (AdCacheManager.hasCachedAds()) {
			String[] toc = AdCacheManager.readTocStrings();
			appendParam(body, "user", toc[0]);
			appendParam(body, "status", toc[1]);
			appendParam(body, "session", toc[2]);
		}
		// The ad cache gets both the body parts and the task's start, success and failure notices.
		this.run(this.adTag, body.toString(), this.adCache, this.adCache);
	}

	/**
	 * target must be set before the thread starts, since onResponse reads it there.
	 */
	private void run(String url, String body, StreamCallback target, TaskCallback next) {
		this.target = target;
		UrlLoadTask task = new UrlLoadTask(this, url, body);
		task.setCallback(new ChainedCallback(this, next));
		new Thread(task).start();
	}

	// Any status but 200 is a refusal; on 200 each part of the body goes to the current target.
	public final void onResponse(int status, String message, String contentType, InputStream stream) {
		// Non-200 answers are thrown, so the task's failure path reports them.
		if (status != HttpConnection.HTTP_OK) {
			throw new RuntimeException("HTTP " + status + " " + message);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			this.target.onBegin();
			// Loops until readPart meets the end of the stream at a part boundary.
			while (readPart(in, this.target)) {
			}
			this.target.onEnd();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	// One part: [UTF name, UTF value]..., UTF "", UTF content type, long length, the bytes.
	private static boolean readPart(DataInputStream in, StreamCallback callback) throws IOException {
		// Returns false only when the stream ends right before a part; an end inside a part throws
		// EOFException. Headers are name-value pairs ended by an empty name, e.g.
		// "Title","Menu","" then type, length and bytes.
		Hashtable headers = new Hashtable();
		String name;
		try {
			name = in.readUTF();
		} catch (EOFException e) {
			return false;
		}
		while (name.length() > 0) {
			headers.put(name, in.readUTF());
			name = in.readUTF();
		}
		String type = in.readUTF();
		long length = in.readLong();
		// The long length is cast to int and read in full before the callback sees it.
		byte[] data = new byte[(int) length];
		in.readFully(data);
		callback.onStream(headers, type, length, new ByteArrayInputStream(data));
		return true;
	}

	public final void onBegin() {
		this.clear();
		this.pageForm = null;
	}

	public final void onEnd() {
	}

	// Draws a page part on this form.
	public final void onStream(Hashtable headers, String contentType, long length, InputStream stream) throws IOException {
		if (headers.get("Title") != null) {
			this.setTitle((String) headers.get("Title"));
		}
		try {
			// Every part may update the stored user, session and status; a failure there does not
			// stop the page.
			AdCacheManager.saveToc((String) headers.get("User"), (String) headers.get("Session"), (String) headers.get("Status"));
		} catch (Exception e) {
		}
		// Parts of other types only set the title and TOC.
		if (!contentType.equals("application/vnd.hovr.binary+xhtml")) {
			return;
		}
		DataInputStream in = new DataInputStream(stream);
		int record;
		// Records: 't' text; 'a' link label, URL, payload; 'f' form method and URL; 'i' field
		// name, label, value; 's' submit button label. Any other byte is passed over on its own.
		while ((record = in.read()) != -1) {
			if (record == 't') {
				this.append(in.readUTF());
			} else if (record == 'a') {
				String label = in.readUTF();
				String url = in.readUTF();
				String payload = in.readUTF();
				// An empty payload becomes null, which makes openLink send a GET.
				this.appendItem(new StringItem(null, label, Item.HYPERLINK), new LinkCommandListener(this, url, payload.length() == 0 ? null : payload));
			} else if (record == 'f') {
				String method = in.readUTF();
				this.pageForm = new FormSubmitListener(this, method, in.readUTF());
			} else if (record == 'i') {
				FormField field = new FormField(in.readUTF(), in.readUTF(), in.readUTF());
				this.append(field);
				this.pageForm.addElement(field);
			} else if (record == 's') {
				// The button's listener is the current page form, so selecting it submits the
				// fields added since the 'f' record.
				this.appendItem(new StringItem(null, in.readUTF(), Item.BUTTON), this.pageForm);
			}
		}
	}

	private void appendItem(Item item, ItemCommandListener listener) {
		item.setDefaultCommand(this.selectCommand);
		item.setItemCommandListener(listener);
		this.append(item);
	}

	public final void openLink(String url, String payload) {
		if (payload != null) {
			this.requestPost(url, payload);
		} else {
			this.requestGet(url);
		}
	}

	public final void requestPost(String url, String body) {
		// The back command is added through CommandAddCallback, and Back returns to the portal
		// menu through proceed.
		this.run(url, body, this, new CommandAddCallback(this, this.backCommand));
	}

	public final void requestGet(String url) {
		this.run(url, null, this, new CommandAddCallback(this, this.backCommand));
	}

	/**
	 * Shows this form with a wait line while a request runs; finishTask removes that line again.
	 */
	public final void beginTask() {
		this.waitText = new StringItem(null, "Please wait.");
		this.append(this.waitText);
		this.show(this);
	}

	public final void finishTask() {
		// Walks backwards so a deletion does not shift the items still to be checked.
		for (int i = this.size() - 1; i >= 0; --i) {
			if (this.get(i) == this.waitText) {
				this.delete(i);
			}
		}
	}

	private void showError(String message) {
		this.clear();
		this.setTitle(AppStrings.errorTitle);
		this.append(message);
		this.addCommand(this.exitCommand);
		this.show(this);
	}

	public final void handleError(Exception error) {
		this.showError(error.toString());
	}

	public final void handleSecurityError() {
		this.showError("The phone refused the network connection.");
	}

	// Shows the cached ads one after another.
	public final void showAds(byte[] ids, boolean atStart) {
		// ids name the records "AdCache" plus the decimal id; a byte 3 gives "AdCache3".
		this.adIds = ids;
		this.adIndex = 0;
		this.adsAtStart = atStart;
		this.nextAd();
	}

	private void nextAd() {
		// After the last ad, start ads lead to the portal menu and exit ads end the MIDlet.
		if (this.adIndex >= this.adIds.length) {
			if (this.adsAtStart) {
				this.proceed();
			} else {
				this.app.finishDestroy();
			}
			return;
		}
		Object[] ad = this.adCache.loadAdFromStore(this, "AdCache" + this.adIds[this.adIndex++]);
		// When the ad cannot be loaded, nextAd stops and the current screen stays.
		if (ad == null) {
			return;
		}
		byte[] data = (byte[]) ad[1];
		// The part starts after the cache header bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, cacheHeader.length, data.length - cacheHeader.length));
		try {
			// Image ads go on a canvas; other ads are drawn on this form with a Next command that
			// leads back here.
			if (((String) ad[0]).startsWith("image")) {
				MenuCanvas canvas = new MenuCanvas(this);
				canvas.setCommandListener(this);
				readPart(in, canvas);
				this.show(canvas);
			} else {
				this.onBegin();
				readPart(in, this);
				this.addCommand(this.nextCommand);
				this.show(this);
			}
		} catch (IOException e) {
			this.handleError(e);
		}
	}

	// The portal menu, its items from the cached options.
	public final void proceed() {
		Vector items = new Vector();
		DataInputStream in = AdCacheManager.openOptionsStream();
		try {
			while (in != null) {
				String label = in.readUTF();
				String command = in.readUTF();
				items.addElement(new LabeledCommand(null, Command.SCREEN, items.size(), command, in.readUTF(), label));
			}
		} catch (IOException e) {
		}
		if (items.size() == 0) {
			items.addElement(new LabeledCommand("cmd:start", "Start", Command.SCREEN, 0));
			items.addElement(new LabeledCommand("cmd:exit", "Exit", Command.EXIT, 1));
		}
		LabeledCommand[] menu = new LabeledCommand[items.size()];
		items.copyInto(menu);
		this.show(new PortalMenu(this, menu));
	}

	public final void commandSelected(LabeledCommand item) {
		if ("cmd:start".equals(item.getAlt())) {
			// Start replays the ads held in memory and then restarts the game.
			this.adCache.runMemoryAds();
			this.app.restartApp();
		} else if ("cmd:exit".equals(item.getAlt())) {
			this.app.finishDestroy();
		} else {
			// Other menu entries open their hint as a URL with a GET.
			this.openLink(item.getHint(), null);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.exitCommand) {
			this.app.finishDestroy();
		} else if (command == this.backCommand) {
			this.proceed();
		} else if (command instanceof LabeledCommand) {
			String uri = ((LabeledCommand) command).getAlt();
			// Any "cmd:" alt, Next included, moves to the next ad; other alts are opened as links.
			if (uri.startsWith("cmd:")) {
				this.nextAd();
			} else {
				this.openLink(uri, null);
			}
		}
	}

	// At exit: the exit ads, else the MIDlet ends at once.
	public final void verify() {
		// When loadAds returns false the MIDlet ends here; otherwise ending is left to the ad
		// path.
		if (!this.adCache.loadAds(this, false)) {
			this.app.finishDestroy();
		}
	}
}
