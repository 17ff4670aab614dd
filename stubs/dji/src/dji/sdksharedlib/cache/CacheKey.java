// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.cache;

public class CacheKey {
}
