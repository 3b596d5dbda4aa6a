/*
 * Checked exception raised when effect input cannot be read or decoded, optionally carrying the
 * underlying cause.
 */
package in.ixvevan.labaide.effect.parser;

public class EffectParseException extends Exception {

    public EffectParseException(String message) {
        super(message);
    }

    public EffectParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
