// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx;

public class Scheduler {
    final rx.Scheduler s;

    public Scheduler(rx.Scheduler s) { this.s = s; }
}
