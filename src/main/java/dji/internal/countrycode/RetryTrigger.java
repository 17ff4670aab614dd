package dji.internal.countrycode;

import android.content.Context;

import dji.log.DJILog;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.functions.Func1;

/**
 * Fetches the country code on every timer tick.
 */
class RetryTrigger implements Func1<Long, Observable<Boolean>> {
    /**
     * The manager.
     */
    final CountryCodeLogicManager manager;
    /**
     * The context to fetch with.
     */
    final Context callback;

    /**
     * Constructor.
     *
     * @param listener the manager
     * @param context  the context
     */
    RetryTrigger(CountryCodeLogicManager listener, Context context) {
        manager = listener;
        // The context is kept in the field named callback and passed to every fetch.
        callback = context;
    }

    /**
     * Every tick, we want this to run to check for a value
     *
     * @param time
     * @return
     */
    @Override
    public Observable<Boolean> call(Long time) {
        DJILog.d("CountryCodeLogicManager", "Getting Code");
        // Runs on the timer's thread and blocks there while fetchCountryCode holds the manager
        // lock.
        manager.fetchCountryCode(callback);

        // Exactly one item per tick completes the inner stream, so take counts ticks and repeat
        // can start the next timer.
        return Observable.just(true);
    }
}
