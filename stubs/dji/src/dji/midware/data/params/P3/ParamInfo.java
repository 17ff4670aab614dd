// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.params.P3;

public class ParamInfo {
    public String name;
    public Number value;
}
