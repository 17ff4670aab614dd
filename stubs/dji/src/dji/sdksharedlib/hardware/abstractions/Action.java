// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions;

public @interface Action {
    String value() default "";
    String key() default "";
}
