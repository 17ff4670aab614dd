package com.elvenia.mobileapp.lib.externalcam;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Base camera that pushes connection and streaming states to every subscriber of mStateObservable.
 */
public abstract class AbstractExternalCamera implements IExternalCamera {

    /**
     * Set to null by dispose, so subscribing or calling setState after dispose throws
     * NullPointerException.
     */
    List<Subscriber<STATE>> mStateSubscribers;

    /**
     * Each subscription is only added to the list. It gets no current state on subscribing and is
     * not removed on unsubscribe.
     */
    public final Observable<STATE> mStateObservable = Observable.create(new Observable.OnSubscribe<STATE>() {
        @SuppressWarnings("unchecked")
        @Override
        public void call(Subscriber<? super STATE> subscriber) {
            mStateSubscribers.add((Subscriber<STATE>) subscriber);
        }
    });

    private STATE mState;


    /**
     * Stores the state first, then sends it to every subscriber in subscription order.
     */
    public void setState(STATE state) {
        mState = state;
        for (Subscriber<STATE> subscriber : mStateSubscribers) {
            subscriber.onNext(mState);
        }
    }

    public STATE getState() {
        return mState;
    }

    @Override
    public Observable<STATE> getStateProvider() {
        return mStateObservable;
    }

    /**
     * Completes all subscribers, then drops the list; this object must not be used afterwards.
     */
    @Override
    public void dispose() {
        for (Subscriber<STATE> subscriber : mStateSubscribers) {
            subscriber.onCompleted();
        }
        mStateSubscribers.clear();
        mStateSubscribers = null;
    }

    public enum STATE {
        DISCONNECTED, CONNECTING, CONNECTED, START_STREAMING, STREAMING, STOP_STREAMING
    }

    public AbstractExternalCamera() {
        mStateSubscribers = new LinkedList<Subscriber<STATE>>();
    }
}
