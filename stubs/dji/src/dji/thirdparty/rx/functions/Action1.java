// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx.functions;

public interface Action1<T> {
    void call(T a0);
}
