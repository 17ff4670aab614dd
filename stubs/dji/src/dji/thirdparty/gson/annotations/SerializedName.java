// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.thirdparty.gson.annotations;

public @interface SerializedName {
    String value() default "";
    String key() default "";
}
