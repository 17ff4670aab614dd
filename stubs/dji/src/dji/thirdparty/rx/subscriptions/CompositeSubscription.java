// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.rx.subscriptions;

import dji.thirdparty.rx.Subscription;

public class CompositeSubscription {
    private final rx.subscriptions.CompositeSubscription all = new rx.subscriptions.CompositeSubscription();

    public void add(final Subscription s) { all.add(rx.subscriptions.Subscriptions.create(s::unsubscribe)); }
    public boolean isUnsubscribed() { return all.isUnsubscribed(); }
    public void unsubscribe() { all.unsubscribe(); }
}
