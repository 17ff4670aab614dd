// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx.android.schedulers;

import dji.thirdparty.rx.Scheduler;

public class AndroidSchedulers {
    public static Scheduler mainThread() { return new Scheduler(rx.android.schedulers.AndroidSchedulers.mainThread()); }
}
