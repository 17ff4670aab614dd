// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.com.squareup.sqlbrite;

import android.database.Cursor;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.functions.Func1;
import java.util.List;

public class QueryObservable {
    public <R> Observable<List<R>> mapToList(Func1<Cursor,R> a0) { return null; }
    public <R> Observable<R> mapToOne(Func1<Cursor,R> a0) { return null; }
}
