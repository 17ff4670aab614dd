// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx.functions;

public interface Func1<T, R> {
    R call(T a0);
}
