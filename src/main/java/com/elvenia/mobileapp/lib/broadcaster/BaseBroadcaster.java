/*
 * Tracks a broadcaster's connection and streaming state and pushes each change to RxJava
 * subscribers. setState stores the value and calls onNext on each registered subscriber on the
 * caller's thread. dispose completes every subscriber and drops the list. Subclasses set
 * mSharedPreferences and mObserverHandler.
 */
package com.elvenia.mobileapp.lib.broadcaster;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public abstract class BaseBroadcaster implements IBroadcaster {

    private static final String LOG_TAG = RawBroadcaster.class.getName();
    protected SharedPreferences mSharedPreferences = null;
    private STATE mState;
    /**
     * Copy-on-write list: setState and dispose loop over a snapshot, so a subscriber that
     * unsubscribes inside onNext does not disturb the loop.
     */
    List<Subscriber<STATE>> mStateSubscribers = new CopyOnWriteArrayList<>();
    /**
     * Each subscriber is stored until it unsubscribes and only receives states set after it
     * subscribes; the current state is not replayed on subscription.
     */
    public final Observable<STATE> mStateObservable = Observable.create(
            new Observable.OnSubscribe<STATE>() {
                @Override
                public void call(final Subscriber subscriber) {
                    // The list is captured in a local, so the unsubscribe action still removes
                    // from this same list after dispose sets the field to null.
                    final List<Subscriber<STATE>> subscribers = mStateSubscribers;
                    subscribers.add(subscriber);
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            subscribers.remove(subscriber);
                        }
                    }));
                }            }
    );

    public STATE getState(){
        return mState;
    }
    public void setState(STATE state){
        mState = state;
        for (Subscriber<STATE> subscriber : mStateSubscribers) {
            subscriber.onNext(mState);
        }
    }

    @Override
    public void dispose() {
        // onCompleted is sent before the list is cleared, so every subscriber present at dispose
        // gets it.
        for (Subscriber<STATE> subscriber : mStateSubscribers) {
            subscriber.onCompleted();
        }
        mStateSubscribers.clear();
        mStateSubscribers = null;
    }

    @Override
    public Observable<STATE> getStateProvider(){
        return mStateObservable;
    }

    public enum STATE{
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        START_STREAMING,
        STREAMING,
        STOP_STREAMING,
    }

    protected Handler mObserverHandler = null;
}
