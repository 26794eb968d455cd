/*
 * Caches downloaded ads in RMS record stores and picks which cached ads to show. A download
 * session runs onBegin, then onStream for each part, then onEnd, then onSuccess or onFailure. An
 * options part supplies the session headers and menu options. Each ad part is serialized and
 * either saved to its own "AdCache<n>" store on a background thread or held in memoryAds. onEnd
 * writes the id list and settings into fixed records of "AdCacheTOC". Later, loadAds filters the
 * listed ads by remaining count, expiry and placement and gives the chosen ids to the host, which
 * reads each one back through loadAdFromStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCacheManager implements StreamCallback, TaskCallback {
	/**
	 * Receives errors, the ads chosen for display and the transaction id of each showing.
	 */
	private final LicenseChecker host;
	/**
	 * Body and headers of the options part of the current session; onEnd stores them and then
	 * clears both.
	 */
	private byte[] optionsData;
	private Hashtable headers;
	/**
	 * Set in onEnd from the ShowAdsImmediately header and read by onSuccess.
	 */
	private boolean showImmediately;
	/**
	 * Last id handed out; it is incremented before use, so the first ad of a new manager gets 1
	 * and store "AdCache1".
	 */
	private byte nextAdId;
	/**
	 * Ids received in the current session; onBegin creates it, so onBegin must run before any ad
	 * part, and onEnd writes it to TOC record 4 and then drops it.
	 */
	private Vector adIds;
	/**
	 * Ads with placement mx or st, keyed by store name; selectAdIds and loadAdFromStore read their
	 * counters here instead of from a store, and no shown code removes entries.
	 */
	private Hashtable memoryAds = new Hashtable();
	/**
	 * At most one background save at a time; waitForLoader joins it before the next one starts.
	 */
	private RecordSaveThread loaderThread;

	// Appends a "type=data@time" entry to record 5 of the table of contents.
	public static void putTocEntry(char type, String data) {
		// Does nothing when data is null or the TOC store does not exist yet, because the store is
		// opened without create and the exception is swallowed.
		if (data == null) return;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			// Entries accumulate in one space-separated string; onEnd resets it to empty.
			StringBuffer buffer = new StringBuffer(readStringRecord(store, 5, ""));

			if (buffer.length() > 0) {
				buffer.append(' ');
			}

			// For example, type 'a' with data "0" appends "a=0@" followed by the current time in
			// milliseconds.
			buffer.append(type).append('=').append(data).append('@').append((new Date()).getTime());
			writeStringRecord(store, 5, buffer.toString());
		} catch (RecordStoreException e) {
		} finally {
			LicenseChecker.closeStore(store);
		}
	}

	public static boolean hasCachedAds() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			// Needs records 1 to 3, which saveToc writes; a record that is absent or empty reads
			// as null and makes the result false.
			return readStringRecord(store, 1, null) != null && readStringRecord(store, 2, null) != null && readStringRecord(store, 3, null) != null;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			LicenseChecker.closeStore(store);
		}
	}

	public static String[] readTocStrings() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			// Array order is record 1 (user), 2 (status), 3 (session), as saveToc writes them; a
			// missing entry is null, and a missing store returns null instead of an array.
			return new String[]{readStringRecord(store, 1, null), readStringRecord(store, 2, null), readStringRecord(store, 3, null)};
		} catch (RecordStoreException e) {
			return null;
		} finally {
			LicenseChecker.closeStore(store);
		}
	}

	public static DataInputStream openOptionsStream() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			// Record 11 holds the options body that onEnd saved.
			byte[] data = readBytesRecord(store, 11, null);
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			LicenseChecker.closeStore(store);
		}
	}

	public final boolean loadAds(LicenseChecker host, boolean subset) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			// Record 8 holds the ConcurrentAds header; a missing or unparsable value caps the
			// selection at 1.
			int count = readIntRecord(store, 8, 1);
			byte[] ids = readBytesRecord(store, 4, null);
			byte[] toLoad = this.selectAdIds(ids, count, subset);

			// When no ad can be shown, every store in the id list is deleted; a store that no
			// longer exists throws RecordStoreNotFoundException, which ends the loop and returns
			// false.
			if (toLoad.length == 0) {
				if (ids != null) {
					for (int i = 0; i < ids.length; ++i) {
						RecordStore.deleteRecordStore("AdCache".concat(String.valueOf(ids[i])));
					}
				}

				return false;
			}

			host.showAds(toLoad, subset);
			return true;
		} catch (RecordStoreFullException e) {
			// A full store is reported and then falls through to return false.
			host.handleError(e);
		} catch (RecordStoreNotFoundException e) {
			// A missing TOC returns false without a report; both specific exceptions are caught
			// ahead of their superclass RecordStoreException.
			return false;
		} catch (RecordStoreException e) {
			host.handleError(e);
			return false;
		} finally {
			LicenseChecker.closeStore(store);
		}

		return false;
	}

	public final Object[] loadAdFromStore(LicenseChecker host, String id) {
		// An ad held in memory is read from its RecordSaveThread fields; any other ad is read from
		// the store named id.
		RecordSaveThread thread = (RecordSaveThread) this.memoryAds.get(id);
		String idList;
		byte[] data;
		String contentType;
		int count;

		if (thread == null) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore(id, false);
				// Each call uses up one showing: the remaining count in record 4 (1 by default) is
				// decremented and written back before the ad is read.
				count = readIntRecord(store, 4, 1) - 1;
				writeIntRecord(store, 4, count);
				idList = readStringRecord(store, 2, null);
				contentType = readStringRecord(store, 6, null);
				data = readBytesRecord(store, 7, null);
			} catch (RecordStoreException e) {
				host.handleError(e);
				return null;
			} finally {
				LicenseChecker.closeStore(store);
			}
		} else {
			// Applies the same decrement to the in-memory copy, kept as a string like the stored
			// record.
			count = parseIntOr(thread.count, 1) - 1;
			thread.count = Integer.toString(count);
			idList = thread.transactionIds;
			contentType = thread.contentType;
			data = thread.dataBytes;
		}

		if (idList != null) {
			// Split the comma-separated ID list.
			Vector vector = new Vector();
			StringBuffer part = new StringBuffer();

			for (int i = 0; i < idList.length(); ++i) {
				char ch = idList.charAt(i);
				if (ch == ',') {
					vector.addElement(part.toString());
					part.setLength(0);
				} else {
					part.append(ch);
				}
			}

			vector.addElement(part.toString());
			// Picks the id for this showing from the front as the count falls: with "a,b,c" and a
			// count of 3 before the call, count becomes 2 and index 3-2-1=0 gives "a"; the next
			// calls give "b" and then "c". An index outside the list falls back to the first id.
			int index = vector.size() - count - 1;

			if (index >= vector.size() || index < 0) {
				index = 0;
			}

			host.setID(((String) vector.elementAt(index)).trim());
		}

		// Either element may be null when its record is missing.
		return new Object[]{contentType, data};
	}

	private byte[] selectAdIds(byte[] ids, int max, boolean subset) {
		// With no id list in the TOC there is nothing to show.
		if (ids == null) {
			return new byte[0];
		} else {
			long now = (new Date()).getTime();
			RecordStore store = null;
			Vector available = new Vector();

			for (int i = 0; i < ids.length; ++i) {
				byte id = ids[i];
				String idRef = "AdCache".concat(String.valueOf(id));
				String flag = null;
				long expiration = 0L;
				int remaining = 0;
				RecordSaveThread thread = (RecordSaveThread) this.memoryAds.get(idRef);

				// Values come from the in-memory copy when one exists, otherwise from the ad's own
				// store; a store that cannot be opened leaves remaining at 0, so that ad is
				// skipped.
				if (thread == null) {
					try {
						store = RecordStore.openRecordStore("AdCache".concat(String.valueOf(id)), false);
						remaining = readIntRecord(store, 4, 1);
						flag = readStringRecord(store, 3, null);
						// Without an expiry record the ad never expires.
						expiration = readLongRecord(store, 5, Long.MAX_VALUE);
					} catch (RecordStoreException e) {
						;
					} finally {
						LicenseChecker.closeStore(store);
					}
				} else {
					remaining = parseIntOr(thread.count, 1);
					expiration = parseLongOr(thread.expiryDate, Long.MAX_VALUE);
					flag = thread.placement;
				}

				// An ad qualifies when it has showings left and has not expired; placement st is
				// taken only when subset is true, en only when subset is false, and any other flag
				// in both cases.
				if (remaining > 0 && expiration >= now
						&& (!"st".equals(flag) || subset) && (!"en".equals(flag) || !subset)) {
					available.addElement(new Byte(id));
				}
			}

			// When the cap covers every candidate, all of them are returned in list order.
			if (max >= available.size()) {
				return toByteArray(available);
			} else {
				// Pick max distinct ads at random.
				Vector chosen = new Vector();
				Random rng = new Random();

				// Draws again until an unchosen id comes up, which can always happen because max
				// is below the candidate count; for example, 5 candidates with max 2 give 2
				// distinct ids in random order.
				for (int i = 0; i < max; ++i) {
					Byte pick;
					do {
						pick = (Byte) available.elementAt(LicenseChecker.randomInt(rng, available.size()));
					} while (chosen.contains(pick));

					chosen.addElement(pick);
				}

				return toByteArray(chosen);
			}
		}
	}

	/**
	 * Any failure, or an empty record (for which getRecord returns null), yields null.
	 */
	private static byte[] readBytesRecord(RecordStore store, int id, byte[] fallback) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A record that is absent or unparsable reads as 1.
	 */
	private static int readIntRecord(RecordStore store, int id, int fallback) {
		return parseIntOr(readStringRecord(store, id, null), 1);
	}

	/**
	 * Null and malformed text both make parseInt throw, so both give the fallback.
	 */
	private static int parseIntOr(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return fallback;
		}
	}

	public static long readLongRecord(RecordStore store, int id, long fallback) {
		return parseLongOr(readStringRecord(store, id, null), fallback);
	}

	private static long parseLongOr(String text, long fallback) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Decodes with the platform default encoding, matching getBytes in writeStringRecord; an empty
	 * record makes getRecord return null, so new String throws and the fallback is returned.
	 */
	public static String readStringRecord(RecordStore store, int id, String fallback) {
		try {
			return new String(store.getRecord(id));
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Writes user, status and session to records 1, 2 and 3, and returns false without touching
	 * storage if any of them is null; unlike the other TOC writers in this class it creates the
	 * store.
	 */
	public static boolean saveToc(String user, String session, String status) throws RecordStoreException {
		if (user != null && session != null && status != null) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("AdCacheTOC", true);
				writeStringRecord(store, 1, user);
				writeStringRecord(store, 2, status);
				writeStringRecord(store, 3, session);
			} finally {
				LicenseChecker.closeStore(store);
			}

			return true;
		} else {
			return false;
		}
	}

	// Writes a record at a fixed ID, padding the store with empty records as needed.
	public static void writeBytesRecord(RecordStore store, int id, byte[] data) throws RecordStoreException {
		// Null is stored as an empty record.
		if (data == null) {
			data = new byte[0];
		}

		// Record ids start at 1 and only increase, so an id below the next id is already allocated
		// and is overwritten.
		if (store.getNextRecordID() > id) {
			store.setRecord(id, data, 0, data.length);
		} else {
			// Otherwise empty records fill the gap so the data lands on id: with next id 3 and id
			// 5, records 3 and 4 are added empty and the data becomes record 5.
			while (store.getNextRecordID() < id) {
				try {
					store.addRecord(new byte[0], 0, 0);
				} catch (RecordStoreException e) {
					throw new RecordStoreException("Failed at addRecord part 1.\n\n".concat(String.valueOf(e)));
				}
			}

			try {
				store.addRecord(data, 0, data.length);
			} catch (RecordStoreException e) {
				throw new RecordStoreException("Failed at addRecord part 2.\n\n".concat(String.valueOf(e)));
			}
		}
	}

	private static void writeIntRecord(RecordStore store, int id, int value) throws RecordStoreException {
		writeStringRecord(store, id, Integer.toString(value));
	}

	public static void writeStringRecord(RecordStore store, int id, String value) throws RecordStoreException {
		byte[] data = null;
		if (value != null) {
			data = value.getBytes();
		}

		writeBytesRecord(store, id, data);
	}

	/**
	 * Every element must be a Byte.
	 */
	private static byte[] toByteArray(Vector vector) {
		byte[] result = new byte[vector.size()];

		for (int i = 0; i < result.length; ++i) {
			result[i] = ((Byte) vector.elementAt(i)).byteValue();
		}

		return result;
	}

	public AdCacheManager(LicenseChecker host) {
		this.host = host;
	}

	/**
	 * Options parts are kept whole for onEnd. Ad parts are serialized as the cacheHeader bytes,
	 * then each header as a UTF key and value, an empty key as terminator, the content type and
	 * the body length, followed by the body. Other content types are ignored.
	 */
	public final void onStream(Hashtable headers, String contentType, long length, InputStream stream) throws IOException {
		if (contentType.equals("application/vnd.hovr.menu+options")) {
			this.headers = headers;
			// Assumes a known length that fits in an int; onEnd reads its settings from these
			// headers, so the options part must arrive before onEnd.
			this.optionsData = new byte[(int) length];
			LicenseChecker.readFully(stream, 0, this.optionsData);
		} else if (contentType.equals("application/vnd.hovr.binary+xhtml") || contentType.startsWith("image")) {
			String count = (String) headers.get("Count");
			String idList = (String) headers.get("TransactionIDs");
			String placement = (String) headers.get("GamePlacement");
			String expiration = (String) headers.get("ExpiryDate");
			ExposedByteArrayStream buffer = new ExposedByteArrayStream(headers.size() * 30);
			DataOutputStream out = new DataOutputStream(buffer);

			int i;
			for (i = 0; i < LicenseChecker.cacheHeader.length; ++i) {
				out.writeByte(LicenseChecker.cacheHeader[i]);
			}

			Enumeration keys = headers.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) headers.get(key);
				out.writeUTF(key);
				out.writeUTF(value);
			}

			out.writeUTF("");
			out.writeUTF(contentType);
			out.writeLong(length);
			// The array holds the serialized header, the body and 64 spare bytes; readFully gets
			// the header length as its start offset, so the body follows the header.
			byte[] bytes = new byte[buffer.size() + (int) length + 64];
			System.arraycopy(buffer.getBytes(), 0, bytes, 0, buffer.size());
			LicenseChecker.readFully(stream, buffer.size(), bytes);
			this.nextAdId = (byte) (this.nextAdId + 1);

			byte adId = this.nextAdId;
			this.adIds.addElement(new Byte(adId));
			RecordSaveThread record = new RecordSaveThread("AdCache".concat(String.valueOf(adId)), this.host.getAdTag(), idList, placement, count, expiration, contentType, bytes);

			// These placements stay in memory instead of being saved right away.
			if ("mx".equals(placement) || "st".equals(placement)) {
				this.memoryAds.put("AdCache".concat(String.valueOf(adId)), record);
			} else {
				// Saves run one at a time: the previous save is joined, and its error rethrown,
				// before the next thread starts.
				this.waitForLoader();
				this.loaderThread = record;
				this.loaderThread.start();
			}
		}
	}

	public final void onEnd() {
		// Waits for the last background save so its failure shows up before the TOC is written.
		this.waitForLoader();
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("AdCacheTOC", true);
			// TOC layout: 4 ad ids, 5 event log (cleared), 6 time of this cache, 7 Interval, 8
			// ConcurrentAds, 9 MaxReports, 10 a counter reset to 0, 11 options body.
			writeBytesRecord(store, 4, toByteArray(this.adIds));
			writeStringRecord(store, 5, "");
			long now = (new Date()).getTime();
			writeStringRecord(store, 6, Long.toString(now));
			writeStringRecord(store, 7, (String) this.headers.get("Interval"));
			writeStringRecord(store, 8, (String) this.headers.get("ConcurrentAds"));
			writeStringRecord(store, 9, (String) this.headers.get("MaxReports"));
			writeIntRecord(store, 10, 0);
			writeBytesRecord(store, 11, this.optionsData);
			// A missing ShowAdsImmediately header is parsed with true as the fallback.
			this.showImmediately = LicenseChecker.parseBoolean((String) this.headers.get("ShowAdsImmediately"), true);
		} catch (RecordStoreException e) {
			// Failures are rethrown unchecked; the session state is cleared in finally in every
			// case.
			throw new RuntimeException("Failed to create record store.\n\n".concat(String.valueOf(e.toString())));
		} catch (Exception e) {
			throw new RuntimeException("Error encountered caching ads.\n\n".concat(String.valueOf(e.toString())));
		} finally {
			this.optionsData = null;
			this.headers = null;
			this.adIds = null;
			LicenseChecker.closeStore(store);
		}
	}

	public final void onBegin() {
		this.adIds = new Vector();
	}

	public final void onSuccess() {
		// If ads should show at once and loadAds finds some, the host takes over; otherwise an a=0
		// entry is logged and the controller proceeds.
		if (!this.showImmediately || !this.loadAds(this.host, true)) {
			putTocEntry('a', "0");
			this.host.getController().proceed();
		}
	}

	public final void onFailure(Exception error) {
		// Security errors go to their own handler; any other failure is logged, reported, and
		// replaces the screen with an error message and an exit command.
		if (error instanceof SecurityException) {
			this.host.handleSecurityError();
		} else {
			putTocEntry('a', "0");
			this.host.handleError(error);
			this.host.deleteAll();
			this.host.setTitle(AppStrings.errorTitle);
			this.host.append(AppStrings.errorMessage);
			this.host.addCommand(this.host.exitCommand);
		}
	}

	public final void onStart() {
	}

	/**
	 * Joins the running save if there is one, then rethrows its recorded error as a
	 * RuntimeException; the reference is cleared only when the save ended without error.
	 */
	private void waitForLoader() {
		if (this.loaderThread != null) {
			if (this.loaderThread.isAlive()) {
				try {
					this.loaderThread.join();
				} catch (InterruptedException e) {
					throw new RuntimeException(e.toString());
				}
			}

			Throwable error = this.loaderThread.getError();

			if (error != null) {
				throw new RuntimeException(error.toString());
			}

			this.loaderThread = null;
		}
	}

	/**
	 * Saves the in-memory ads by calling run directly on the calling thread, one after another;
	 * they stay in memoryAds afterwards.
	 */
	public final void runMemoryAds() {
		Enumeration ads = this.memoryAds.elements();

		while (ads.hasMoreElements()) {
			((RecordSaveThread) ads.nextElement()).run();
		}
	}
}
