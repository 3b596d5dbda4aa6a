package in.ixvevan.labaide.effect.util;

import java.util.Locale;

/**
 * Simple curve helpers used by actions that interpolate values over time.
 */
public final class EasingFunctions {

    private EasingFunctions() {
    }

    /**
     * Parse an easing name into a function.
     * Supported: linear, ease_in, ease_out, ease_in_out.
     */
    public static Easing fromKey(String key) {
        // A null key and any unrecognised name both give linear. Case and surrounding spaces are
        // ignored.
        String normalized = key == null ? "linear" : key.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "ease_in", "easein", "ease-in" -> t -> t * t;
            case "ease_out", "easeout", "ease-out" -> t -> t * (2.0 - t);
            // The two halves meet at 0.5 when t = 0.5. For t = 0.75: -1 + 2.5 × 0.75 = 0.875. The
            // input is not clamped to 0..1.
            case "ease_in_out", "easeinout", "ease-in-out" -> t -> {
                if (t < 0.5) {
                    return 2.0 * t * t;
                }
                return -1.0 + (4.0 - 2.0 * t) * t;
            };
            default -> t -> t;
        };
    }

    public interface Easing {
        double apply(double t);
    }
}
