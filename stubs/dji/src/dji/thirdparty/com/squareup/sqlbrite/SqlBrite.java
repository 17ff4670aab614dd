// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.com.squareup.sqlbrite;

import dji.internal.analytics.helper.DatabaseHelper;
import dji.thirdparty.rx.Scheduler;

public class SqlBrite {
    public static SqlBrite create(SqlBrite.Logger a0) { return null; }
    public BriteDatabase wrapDatabaseHelper(DatabaseHelper a0, Scheduler a1) { return null; }
    public interface Logger {
        void log(String a0);
    }
}
