package android.util;

/**
 * Stand-in for the framework's FloatMath, which Android dropped after API 22 and so is missing
 * from the SDK 35 jar the app builds against. MainActivity calls sqrt only.
 */
public final class FloatMath {
    private FloatMath() {
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
