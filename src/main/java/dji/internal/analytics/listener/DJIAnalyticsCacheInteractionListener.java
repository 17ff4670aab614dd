/*
 * Turns SDK action, property-read and property-write callbacks into analytics events, while
 * value-change callbacks produce nothing. Each handler builds a metadata map from the action or
 * property name and the component indexes. It then asks the shared ThrottleManager for a permit
 * keyed by that name. Only when a permit is granted does it hand the map to DJIAnalyticsEngine,
 * with an event type ("Action", "PropertyGet" or "PropertySet") and the component name. All
 * callers share one eagerly created instance through getInstance.
 */
package dji.internal.analytics.listener;

import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.ratelimit.ThrottleManager;
import dji.sdksharedlib.listener.InteractionListener;

import java.util.HashMap;
import java.util.Map;

public class DJIAnalyticsCacheInteractionListener implements InteractionListener {

    public static final String COMPONENT_INDEX = "componentIndex";

    public static final String SUB_COMPONENT_INDEX = "subComponentIndex";

    public static final String SUB_COMPONENT_NAME = "subComponentName";

    private static DJIAnalyticsCacheInteractionListener ourInstance = new DJIAnalyticsCacheInteractionListener();

    private DJIAnalyticsCacheInteractionListener() {
    }

    public static DJIAnalyticsCacheInteractionListener getInstance() {
        return ourInstance;
    }

    /**
     * With a sub-component name the map holds four entries; without one it holds only the name
     * entry and componentIndex, so subComponentIndex is dropped even when it is set. For example,
     * ("propertyName", 0, null, 2, "Mode") gives {propertyName=Mode, componentIndex=0}. HashMap
     * accepts null values, so a null componentIndex is stored as null.
     */
    private Map<String, Object> metaDataWithKeyPath(String key, Integer componentIndex, String subComponentName, Integer subComponentIndex, String value) {
        Map<String, Object> metaData = new HashMap<>();
        if (subComponentName != null) {
            metaData.put(key, value);
            metaData.put(COMPONENT_INDEX, componentIndex);
            metaData.put(SUB_COMPONENT_NAME, subComponentName);
            metaData.put(SUB_COMPONENT_INDEX, subComponentIndex);
        } else {
            metaData.put(key, value);
            metaData.put(COMPONENT_INDEX, componentIndex);
        }
        return metaData;
    }

    @Override
    public void onValueChange(String componentName, Integer componentIndex, String subComponentName, Integer subComponentIndex, String propertyName, Object oldValue, Object newValue) {
    }

    @Override
    public void onActionCall(String componentName, Integer componentIndex, String subComponentName, Integer subComponentIndex, String actionName, Object... args) {
        // The map is built before the throttle check, so it is also built for calls that are then
        // dropped. The permit key is the action name alone, so the same action on different
        // components is throttled under one key.
        Map<String, Object> metaData = metaDataWithKeyPath("actionName", componentIndex, subComponentName, subComponentIndex, actionName);
        if (ThrottleManager.getInstance().tryAcquire(actionName)) {
            DJIAnalyticsEngine.getInstance().track("Action", componentName, metaData);
        }
    }

    @Override
    public void onGetterCall(String componentName, Integer componentIndex, String subComponentName, Integer subComponentIndex, String propertyName) {
        Map<String, Object> metaData = metaDataWithKeyPath("propertyName", componentIndex, subComponentName, subComponentIndex, propertyName);
        if (ThrottleManager.getInstance().tryAcquire(propertyName)) {
            DJIAnalyticsEngine.getInstance().track("PropertyGet", componentName, metaData);
        }
    }

    @Override
    public void onSetterCall(String componentName, Integer componentIndex, String subComponentName, Integer subComponentIndex, String propertyName, Object value) {
        // Only the property name and indexes go into the metadata; the value argument is not
        // recorded.
        Map<String, Object> metaData = metaDataWithKeyPath("propertyName", componentIndex, subComponentName, subComponentIndex, propertyName);
        if (ThrottleManager.getInstance().tryAcquire(propertyName)) {
            DJIAnalyticsEngine.getInstance().track("PropertySet", componentName, metaData);
        }
    }
}
