import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {

    private String storeName;
    private String url;
    String firstValue;
    String secondValue;
    String enabledFlag;
    String fourthValue;
    String fifthValue;
    byte[] dataBytes;
    private Exception failure;

    public RecordSaveThread(String storeName, String url, String firstValue, String secondValue,
                            String enabledFlag, String fourthValue, String fifthValue, byte[] dataBytes) {
        this.storeName = storeName;
        this.url = url;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.enabledFlag = enabledFlag;
        this.fourthValue = fourthValue;
        this.fifthValue = fifthValue;
        this.dataBytes = dataBytes;
    }

    public final void run() {
        if ("0".equals(enabledFlag))
            return;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            Thread.yield();
            AdCacheManager.writeStringRecord(recordStore, 1, url);
            AdCacheManager.writeStringRecord(recordStore, 2, firstValue);
            AdCacheManager.writeStringRecord(recordStore, 3, secondValue);
            AdCacheManager.writeStringRecord(recordStore, 4, enabledFlag);
            AdCacheManager.writeStringRecord(recordStore, 5, fourthValue);
            AdCacheManager.writeStringRecord(recordStore, 6, fifthValue);
            Thread.yield();
            AdCacheManager.writeBytesRecord(recordStore, 7, dataBytes);
            dataBytes = null;
            return;
        } catch (Exception exception) {
            failure = exception;
        } finally {
            LicenseChecker.closeStore(recordStore);
        }
    }

    public final Exception getError() {
        return failure;
    }

}
