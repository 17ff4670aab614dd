// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx;

public class Subscription {
    final rx.Subscription s;

    public Subscription(rx.Subscription s) { this.s = s; }
    public boolean isUnsubscribed() { return s.isUnsubscribed(); }
    public void unsubscribe() { s.unsubscribe(); }
}
