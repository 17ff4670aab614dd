// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.com.squareup.sqlbrite;

public class BriteDatabase {
    public void close() {}
    public QueryObservable createQuery(String a0, String a1) { return null; }
    public void delete(String a0, String a1) {}
    public void execute(String a0) {}
    public void insert(String a0, Object a1) {}
    public void setLoggingEnabled(boolean a0) {}
}
