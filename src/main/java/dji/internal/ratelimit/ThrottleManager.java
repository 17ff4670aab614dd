package dji.internal.ratelimit;

import dji.internal.network.DJIFeatureFlags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for managing throttling of requests per url.
 */
public class ThrottleManager {

    /**
     * Keys are the url, values are the minimum intervals in seconds.
     */
    private Map<String, Double> throttling = new ConcurrentHashMap<>();

    /**
     * Keys are the url, values are the last call time in milliseconds since unix epoch.
     */
    private Map<String, Long> lastCallTimes = new ConcurrentHashMap<>();

    /**
     * For Singleton Holder Pattern.
     */
    private static class InstanceHolder {
        private static final ThrottleManager instance = new ThrottleManager();
    }

    /**
     * Returns singleton instance.
     *
     * @return the singleton instance
     */
    public static ThrottleManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Default constructor, private for Singleton.
     */
    private ThrottleManager() {
    }

    /**
     * Clears the values stored in throttling.
     */
    public void clear() {
        // After this method both maps are empty, so tryAcquire permits every url because throttling
        // is empty.
        lastCallTimes.clear();
        lastCallTimes = new ConcurrentHashMap<>();
        throttling.clear();
        throttling = new ConcurrentHashMap<>();
    }

    /**
     * Loads the throttling intervals.
     *
     * @param flags the feature flags to pull throttling information from
     */
    public void loadThrottling(DJIFeatureFlags flags) {
        // A null flags object or a null interval map leaves the current intervals in place.
        if (null == flags || null == flags.getThrottling()) {
            return;
        }

        // Replaces the interval map but keeps recorded call times, so a new interval applies from
        // the last permitted call.
        this.throttling = flags.getThrottling();
    }

    /**
     * Used to determine the ability to make a call to the resource at url.
     *
     * @param url the resource to check for ability to make a call to
     * @return true if the call should be allowed, false otherwise
     */
    public synchronized boolean tryAcquire(String url) {
        // Urls with no configured interval are always permitted and never get a call time
        // recorded.
        if (null == throttling || !throttling.containsKey(url)) {
            return true;
        }

        boolean permit = false;
        Long now = System.currentTimeMillis();
        // The first call to a throttled url is always permitted and starts its clock.
        if (!lastCallTimes.containsKey(url)) {
            lastCallTimes.put(url, now);
            permit = true;
        } else {
            // Seconds become milliseconds truncated to int, for example 1.5 gives 1500 and 0.0004
            // gives 0, which permits every call.
            int interval = (int) (throttling.get(url) * 1000);
            Long lastCallTime = lastCallTimes.get(url);
            Long difference = now - lastCallTime;
            // Only a permitted call resets the clock; with interval 2000 and last call at 10000, a
            // call at 11999 is denied and one at 12000 is permitted.
            if (difference >= interval) {
                permit = true;
                lastCallTimes.put(url, now);
            }
        }

        return permit;
    }
}
