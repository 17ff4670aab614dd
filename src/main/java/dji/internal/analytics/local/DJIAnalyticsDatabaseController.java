/*
 * Collects analytics events in an in-memory queue and flushes them in batches into the
 * SQLite-backed SQLBriteDatabase, while watching that store to tell registered listeners when it
 * is empty, when it holds enough events to sync, or when its row count changes. setEventBlockSize,
 * which the constructor calls, derives the flush size (block × 5) and the sync threshold (block ×
 * 1). It then re-subscribes two reactive queries: the oldest block of rows, cached in firstBlock,
 * and the row count, cached in currentCacheSize. A syncing caller reads getFirstBlock after
 * onShouldSync and calls removeFirstBlock once it is done, which deletes that many of the oldest
 * rows. The instance is a lazily created singleton.
 */
package dji.internal.analytics.local;

import dji.internal.network.DJIAnalyticsEvent;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DJIAnalyticsDatabaseController {
    private static DJIAnalyticsDatabaseController sInstance;
    long currentCacheSize;
    int eventBlockSize;
    /**
     * Latest emission of the peak query, replaced every time the table changes; it stays null
     * until the first emission arrives.
     */
    List<DJIAnalyticsEvent> firstBlock;
    private SQLBriteDatabase eventDatabase = SQLBriteDatabase.getInstance();
    private Subscription databaseActionSubscription;
    private Subscription sizeSubscription;
    private ConcurrentLinkedQueue<DJIAnalyticsEvent> eventBuffer = new ConcurrentLinkedQueue();
    /**
     * Kept separately from the queue; add raises it and saveBufferToCache lowers it once per
     * drained item, and the flush trigger compares against it.
     */
    private int currentBufferSize = 0;
    private int eventBufferSize;
    private int databaseMaximumSize;
    private List<OnCacheStatusChangeListener> listeners;
    int syncThreshold;

    public interface OnCacheStatusChangeListener {
        void onEmpty();

        void onShouldSync();

        void onSizeChanges(long j);
    }

    /**
     * The 2000000-byte cap is set first, and setEventBlockSize runs last, so the flush size and
     * threshold exist before the queries are subscribed.
     */
    private DJIAnalyticsDatabaseController() {
        setDatabaseMaximumSize(2000000);
        this.listeners = new ArrayList();
        setEventBlockSize(5);
    }

    /**
     * Both the synchronized modifier and the inner block lock the class object, so at most one
     * instance is created.
     */
    public static synchronized DJIAnalyticsDatabaseController getInstance() {
        DJIAnalyticsDatabaseController controller;
        synchronized (DJIAnalyticsDatabaseController.class) {
            if (sInstance == null) {
                sInstance = new DJIAnalyticsDatabaseController();
            }
            controller = sInstance;
        }
        return controller;
    }

    final void notifyListenersOnEmpty() {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (OnCacheStatusChangeListener listener : this.listeners) {
                listener.onEmpty();
            }
        }
    }

    final void notifyListenersOnShouldSync() {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (OnCacheStatusChangeListener listener : this.listeners) {
                listener.onShouldSync();
            }
        }
    }

    final void notifyListenersOnSizeChanges(long currentSize) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (OnCacheStatusChangeListener listener : this.listeners) {
                listener.onSizeChanges(currentSize);
            }
        }
    }

    /**
     * Old subscriptions are dropped first so that a change of block size does not leave earlier
     * queries feeding listeners with a stale block size.
     */
    private void synchronizeWithLocal() {
        if (this.databaseActionSubscription != null) {
            this.databaseActionSubscription.unsubscribe();
        }
        if (this.sizeSubscription != null) {
            this.sizeSubscription.unsubscribe();
        }
        // Keep the oldest block of stored events and tell listeners whether it is ready to sync
        this.databaseActionSubscription = this.eventDatabase.peak(this.eventBlockSize).subscribe(new Action1<List<DJIAnalyticsEvent>>() {
            @Override
            public void call(List<DJIAnalyticsEvent> events) {
                firstBlock = events;
                // With the threshold equal to the block size, a sync is signalled only for a full
                // block. With block size 5 and 3 stored rows, peak returns 3 rows, and neither
                // notification fires.
                if (events == null || events.isEmpty()) {
                    notifyListenersOnEmpty();
                } else if (events.size() >= syncThreshold) {
                    notifyListenersOnShouldSync();
                }
            }
        });
        DJISDKManager.getInstance().addSubscription(this.databaseActionSubscription);
        this.sizeSubscription = this.eventDatabase.size().subscribe(new Action1<Long>() {
            @Override
            public void call(Long size) {
                currentCacheSize = size;
                notifyListenersOnSizeChanges(size);
            }
        });
        DJISDKManager.getInstance().addSubscription(this.sizeSubscription);
    }

    /**
     * With the default block size of 5, the 25th buffered event triggers a flush of the whole
     * queue.
     */
    public void add(DJIAnalyticsEvent event) {
        this.eventBuffer.add(event);
        this.currentBufferSize++;
        if (this.currentBufferSize >= this.eventBufferSize) {
            saveBufferToCache();
        }
    }

    /**
     * After this the database is closed and the buffer may be null, so the controller must not be
     * used again. Each collection is cleared and dropped only when it is non-empty.
     */
    public void destroy() {
        if (!(this.firstBlock == null || this.firstBlock.isEmpty())) {
            this.firstBlock.clear();
            this.firstBlock = null;
        }
        if (!(this.listeners == null || this.listeners.isEmpty())) {
            this.listeners.clear();
            this.listeners = null;
        }
        if (!(this.eventBuffer == null || this.eventBuffer.isEmpty())) {
            this.eventBuffer.clear();
            this.eventBuffer = null;
        }
        if (this.eventDatabase != null) {
            this.eventDatabase.destroy();
        }
    }

    public void eraseDatabase() {
        this.eventDatabase.erease();
    }

    public Observable<List<DJIAnalyticsEvent>> getAllLocalEvents() {
        return this.eventDatabase.peakAll();
    }

    public int getEventBlockSize() {
        return this.eventBlockSize;
    }

    public List<DJIAnalyticsEvent> getFirstBlock() {
        return this.firstBlock;
    }

    /**
     * Because peak and remove both take rows in ascending _id order, this deletes the rows held in
     * firstBlock, as long as no other deletion ran in between. It returns the same list, now
     * empty. firstBlock must be non-null. An empty block gives remove(0), which SQLBriteDatabase
     * raises to 1.
     */
    public synchronized List<DJIAnalyticsEvent> removeFirstBlock() {
        this.eventDatabase.remove(this.firstBlock.size());
        this.firstBlock.clear();
        return this.firstBlock;
    }

    public void removeOnStatusChangeListener(OnCacheStatusChangeListener listener) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            this.listeners.remove(listener);
        }
    }

    public void removeOne() {
        this.eventDatabase.remove();
    }

    /**
     * Only the count taken at entry is drained, so events added during the loop wait for the next
     * flush. The file size is checked before each insert. An event that arrives while the file
     * exceeds databaseMaximumSize is discarded, but it still leaves the queue and lowers the
     * counter.
     */
    public synchronized void saveBufferToCache() {
        int maxIndex = this.eventBuffer.size();
        for (int i = 0; i < maxIndex; i++) {
            DJIAnalyticsEvent event = this.eventBuffer.remove();
            if (event != null && this.eventDatabase.getSQLiteDatabaseSizeInBytes() <= ((long) this.databaseMaximumSize)) {
                this.eventDatabase.add(event);
            }
            this.currentBufferSize--;
        }
    }

    public void setDatabaseMaximumSize(int sizeInBytes) {
        this.databaseMaximumSize = sizeInBytes;
    }

    /**
     * Example: a block size of 5 gives a flush size of 25 and a sync threshold of 5. The queries
     * are then resubscribed with the new limit.
     */
    public void setEventBlockSize(int eventBlockSize) {
        this.eventBlockSize = eventBlockSize;
        this.eventBufferSize = this.eventBlockSize * 5;
        this.syncThreshold = this.eventBlockSize * 1;
        synchronizeWithLocal();
    }

    /**
     * Duplicates are ignored, and after destroy has nulled the list, any registration is ignored.
     */
    public void setOnStatusChangeListener(OnCacheStatusChangeListener listener) {
        if (this.listeners != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
}
