/*
 * Reports one feature switch that always returns false.
 */
package unnamed;

public final class FeatureFlags {
    public static boolean isEnabled() {
        return false;
    }
}
