// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listener;

public interface InteractionListener {
    void onActionCall(String a0, Integer a1, String a2, Integer a3, String a4, Object[] a5);
    void onGetterCall(String a0, Integer a1, String a2, Integer a3, String a4);
    void onSetterCall(String a0, Integer a1, String a2, Integer a3, String a4, Object a5);
    void onValueChange(String a0, Integer a1, String a2, Integer a3, String a4, Object a5, Object a6);
}
