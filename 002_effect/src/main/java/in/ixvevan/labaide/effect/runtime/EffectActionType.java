package in.ixvevan.labaide.effect.runtime;

import java.util.Locale;

/**
 * The kinds of timeline step. A step's type key names one of them.
 */
public enum EffectActionType {
    PARTICLE,
    CHAT,
    ACTION_BAR,
    TITLE,
    BOSS_BAR,
    SOUND;

    /**
     * Trimmed, upper-cased and with '-' read as '_', so "action-bar" gives ACTION_BAR. A null or
     * unknown key throws IllegalArgumentException naming it.
     */
    public static EffectActionType fromKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Effect step type is missing.");
        }
        try {
            return valueOf(key.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown effect step type: " + key, ex);
        }
    }
}
