/*
 * Writes one cached ad entry into a record store on a background thread. The six strings go into
 * records 1 to 6, and the byte payload goes into record 7, through AdCacheManager's write helpers.
 * The store is opened, or created, by name and closed in every case. A failure is kept rather than
 * thrown, so the thread that started this one can read it from getError after it ends.
 */
import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {

    private String storeName;
    private String url;
    String transactionIds;
    String placement;
    String count;
    String expiryDate;
    String contentType;
    byte[] dataBytes;
    private Exception failure;

    public RecordSaveThread(String storeName, String url, String transactionIds, String placement,
                            String count, String expiryDate, String contentType, byte[] dataBytes) {
        this.storeName = storeName;
        this.url = url;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.contentType = contentType;
        this.dataBytes = dataBytes;
    }

    public final void run() {
        // A count of "0" skips the write entirely: the store is not opened and getError stays
        // null.
        if ("0".equals(count))
            return;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Yields around the writes so other threads can run during this slow storage work.
            Thread.yield();
            AdCacheManager.writeStringRecord(recordStore, 1, url);
            AdCacheManager.writeStringRecord(recordStore, 2, transactionIds);
            AdCacheManager.writeStringRecord(recordStore, 3, placement);
            AdCacheManager.writeStringRecord(recordStore, 4, count);
            AdCacheManager.writeStringRecord(recordStore, 5, expiryDate);
            AdCacheManager.writeStringRecord(recordStore, 6, contentType);
            Thread.yield();
            AdCacheManager.writeBytesRecord(recordStore, 7, dataBytes);
            // Drops this thread's reference to the payload once it is stored.
            dataBytes = null;
            return;
        } catch (Exception exception) {
            // Any exception from opening or writing ends the save early; records already written
            // stay as they are.
            failure = exception;
        } finally {
            // Runs on success and on failure alike, including when opening failed and recordStore
            // is still null.
            LicenseChecker.closeStore(recordStore);
        }
    }

    public final Exception getError() {
        return failure;
    }

}
