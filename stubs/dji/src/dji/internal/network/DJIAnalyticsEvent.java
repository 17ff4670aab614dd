// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.network;

import android.database.Cursor;
import dji.thirdparty.rx.functions.Func1;

public class DJIAnalyticsEvent {
    public static Func1<Cursor,DJIAnalyticsEvent> MAPPER;
    public Object getEvent() { return null; }
}
