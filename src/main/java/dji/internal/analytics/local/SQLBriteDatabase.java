/*
 * Wraps the event_item SQLite table through SqlBrite, so writes are plain calls and reads are
 * Observables that re-run whenever the table changes. Rows act as a first-in, first-out queue
 * ordered by _id: peak reads the oldest N rows, remove deletes the oldest N, and size counts them.
 * Queries run on the io scheduler; peak, peakAll and size deliver on the Android main thread,
 * while changes delivers on io. One lazily created instance uses the SDK manager's context to open
 * the database file.
 */
package dji.internal.analytics.local;

import android.database.Cursor;

import dji.internal.analytics.helper.DatabaseHelper;
import dji.internal.network.DJIAnalyticsEvent;
import dji.internal.network.AnalyticsEventMapper;
import dji.log.DJILog;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.com.squareup.sqlbrite.BriteDatabase;
import dji.thirdparty.com.squareup.sqlbrite.SqlBrite;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.android.schedulers.AndroidSchedulers;
import dji.thirdparty.rx.functions.Func1;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.List;

public class SQLBriteDatabase {
    /**
     * Selects only the newest row, so the value it maps moves whenever a row is inserted.
     */
    private static final String ANY_CHANGE_QUERY = "SELECT * FROM event_item ORDER BY _id DESC LIMIT 1";
    private static final String COUNT_QUERY = "SELECT COUNT(*) FROM event_item";
    private static SQLBriteDatabase instance;
    private final String DATABASE_NAME = "DJIAnalytics.db";
    private final String TAG = "SQLBriteDatabase";
    BriteDatabase db;
    private DatabaseHelper mDBHelper;

    /**
     * Discards every SqlBrite log message; the constructor also turns query logging off.
     */
    class SilentLogger implements SqlBrite.Logger {
        SilentLogger() {
        }

        @Override
        public void log(String message) {
        }
    }

    class ChangeMapper implements Func1<Cursor, Long> {
        ChangeMapper() {
        }

        @Override
        public Long call(Cursor cursor) {
            // Reads the first column of the first row as a long.
            return Long.valueOf(cursor.getLong(0));
        }
    }

    class CountMapper implements Func1<Cursor, Long> {
        CountMapper() {
        }

        @Override
        public Long call(Cursor cursor) {
            return Long.valueOf(cursor.getLong(0));
        }
    }

    private SQLBriteDatabase() {
        SqlBrite sqlBrite = SqlBrite.create(new SilentLogger());
        this.mDBHelper = new DatabaseHelper(DJISDKManager.getInstance().getContext(), DATABASE_NAME);
        this.db = sqlBrite.wrapDatabaseHelper(this.mDBHelper, Schedulers.io());
        if (this.db != null) {
            this.db.setLoggingEnabled(false);
        }
    }

    private String generateAll() {
        return "SELECT * FROM event_item ORDER BY _id ASC ";
    }

    /**
     * A count of zero or less becomes 1; for example, 5 yields "... ORDER BY _id ASC LIMIT 5".
     */
    private String generateSelectQuery(int itemsCount) {
        StringBuilder builder = new StringBuilder().append("SELECT * FROM event_item ORDER BY _id ASC LIMIT ");
        if (itemsCount <= 0) {
            itemsCount = 1;
        }
        return builder.append(itemsCount).toString();
    }

    public static synchronized SQLBriteDatabase getInstance() {
        SQLBriteDatabase database;
        synchronized (SQLBriteDatabase.class) {
            if (instance == null) {
                instance = new SQLBriteDatabase();
            }
            database = instance;
        }
        return database;
    }

    /**
     * When the helper reports low device storage, the event is logged as discarded and false is
     * returned without writing anything.
     */
    public boolean add(DJIAnalyticsEvent event) {
        if (belowMemThreshold()) {
            DJILog.e(TAG, "There is not enough space left on the device to store data, so data was discarded");
            return false;
        }
        DJILog.d(TAG, "Inserting " + event.getEvent());
        this.db.insert("event_item", AnalyticsEventMapper.toContentValues(event));
        return true;
    }

    protected boolean belowMemThreshold() {
        return this.mDBHelper.belowMemThreshold();
    }

    Observable<Long> changes() {
        return this.db.createQuery("event_item", ANY_CHANGE_QUERY).mapToOne(new ChangeMapper()).observeOn(Schedulers.io());
    }

    public void destroy() {
        this.db.close();
    }

    /**
     * A null where clause deletes every row, and the observed queries re-run and see the empty
     * table.
     */
    public void erease() {
        this.db.delete("event_item", null);
    }

    public long getSQLiteDatabaseSizeInBytes() {
        return this.mDBHelper.getDatabaseFileSize();
    }

    public boolean offer(DJIAnalyticsEvent event) {
        return true;
    }

    public Observable<List<DJIAnalyticsEvent>> peak() {
        return peak(1);
    }

    /**
     * Clamps a non-positive count to 1, as generateSelectQuery also does. Each table change
     * re-emits the oldest itemsCount rows, mapped through DJIAnalyticsEvent.MAPPER.
     */
    public Observable<List<DJIAnalyticsEvent>> peak(int itemsCount) {
        if (itemsCount <= 0) {
            itemsCount = 1;
        }
        return this.db.createQuery("event_item", generateSelectQuery(itemsCount)).mapToList(DJIAnalyticsEvent.MAPPER).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<DJIAnalyticsEvent>> peakAll() {
        return this.db.createQuery("event_item", generateAll()).mapToList(DJIAnalyticsEvent.MAPPER).observeOn(AndroidSchedulers.mainThread());
    }

    public DJIAnalyticsEvent poll() {
        return null;
    }

    public void remove() {
        remove(1);
    }

    /**
     * The subquery picks the count lowest _id values, so the oldest rows go first; for example,
     * remove(5) deletes the five oldest. A count of zero or less deletes one row.
     */
    public void remove(int count) {
        if (count <= 0) {
            count = 1;
        }
        this.db.delete("event_item", "_id IN ( SELECT _id FROM event_item ORDER BY _id LIMIT " + count + ")");
    }

    /**
     * Emits the current row count and emits again after every insert or delete on event_item.
     */
    public Observable<Long> size() {
        return this.db.createQuery("event_item", COUNT_QUERY).mapToOne(new CountMapper()).observeOn(AndroidSchedulers.mainThread());
    }
}
