// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx.schedulers;

import dji.thirdparty.rx.Scheduler;

public class Schedulers {
    public static Scheduler io() { return new Scheduler(rx.schedulers.Schedulers.io()); }
    public static Scheduler newThread() { return new Scheduler(rx.schedulers.Schedulers.newThread()); }
}
