package dji.internal.ratelimit;

import android.content.Context;

/**
 * Facade class for the country code feature.
 */
public class CountryCodeFacade {

    /**
     * Singleton Holder Pattern used to defer Instance instantiation.
     */
    private static final class InstanceHolder {
        /**
         * Built when InstanceHolder is first touched, which happens on the first getInstance call,
         * so construction is lazy and guarded by class initialization.
         */
        private static CountryCodeFacade instance = new CountryCodeFacade();
    }

    /**
     * Proxy to get the Singleton instance.
     *
     * @return The instance
     */
    public static CountryCodeFacade getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Default constructor, private because this is a singleton.
     */
    private CountryCodeFacade() {
    }

    /**
     * Forwards start calls to CountryCodeService.
     *
     * @see dji.internal.ratelimit.service.CountryCodeService#start(android.content.Context)
     */
    public void start(Context context) {
        // Each call fetches the service singleton; this class keeps no state of its own.
        dji.internal.ratelimit.service.CountryCodeService.getInstance().start(context);
    }

    /**
     * Forwards stop calls to CountryCodeService.
     *
     * @see dji.internal.ratelimit.service.CountryCodeService#stop()
     */
    public void stop() {
        dji.internal.ratelimit.service.CountryCodeService.getInstance().stop();
    }
}
