package dji.internal.countrycode;

/**
 * Declared in descending priority because commitCountryCode takes the first verified source in
 * this order.
 */
public enum CountryCodeSource {
    GPS(3),
    MCC(2),
    IP(1),
    UNDEFINED(-1);

    /**
     * Priority of the source.
     */
    private int priority;

    CountryCodeSource(int priority) {
        this.priority = priority;
    }

    /**
     * Accessor for priority.
     *
     * @return the priority
     */
    public final int getPriority() {
        return priority;
    }
}
