// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class ParamSetter {
    public void setKeys(String[] a0) {}
    public void setNames(String[] a0) {}
    public ParamSetter setParam(String a0, Integer a1) { return this; }
    public void setParamNames(String a0, String a1) {}
    public void setValues(Double a0) {}
    public void setValues(Float a0) {}
    public void setValues(Integer a0) {}
    public void setValues(Integer[] a0) {}
    public void setValues(Number[] a0) {}
    public void start(DataCallback a0) {}
}
