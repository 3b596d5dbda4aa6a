/*
 * Reads typed values from a loosely typed option map, returning the given default whenever a key
 * is missing or its value cannot be converted. Numbers may arrive as Number objects or numeric
 * strings, and the instance readers and the static vector parsers share the same number
 * conversion.
 */
package in.ixvevan.labaide.effect.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.util.Vector;

/**
 * Helper methods around option maps.
 * Converts values to required types.
 */
public final class OptionReader {
    private final Map<String, Object> options;

    public OptionReader(Map<String, Object> options) {
        // A null map behaves like an empty one, so every read returns its default.
        this.options = options == null ? Collections.emptyMap() : options;
    }

    public String readString(String key, String defaultValue) {
        Object value = options.get(key);
        // Any non-null value is turned into text, so a number 5 comes back as "5".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public int readInt(String key, int defaultValue) {
        // A string "3.7" parses to 3.7 and intValue truncates it to 3; non-numeric text falls back
        // to the default.
        return Optional.ofNullable(asNumber(options.get(key))).map(Number::intValue).orElse(defaultValue);
    }

    public long readLong(String key, long defaultValue) {
        return Optional.ofNullable(asNumber(options.get(key))).map(Number::longValue).orElse(defaultValue);
    }

    public double readDouble(String key, double defaultValue) {
        return Optional.ofNullable(asNumber(options.get(key))).map(Number::doubleValue).orElse(defaultValue);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        Object value = options.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String str) {
            // Strings other than "true" in any case parse to false instead of returning the
            // default; values of other types give the default.
            return Boolean.parseBoolean(str);
        }
        return defaultValue;
    }

    public <E extends Enum<E>> E readEnum(String key, Class<E> type, E defaultValue) {
        Object value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Matching ignores case and treats hyphens as underscores, so "fade-in" looks up FADE_IN;
        // an unknown name returns the default.
        String normalized = String.valueOf(value).trim().toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(type, normalized.replace('-', '_'));
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    public OptionReader child(String key) {
        Object value = options.get(key);
        if (value instanceof Map<?, ?> map) {
            // Unchecked cast: the nested map's keys are used as strings without being checked. A
            // missing or non-map value yields an empty reader rather than null.
            return new OptionReader((Map<String, Object>) map);
        }
        return new OptionReader(Collections.emptyMap());
    }

    /**
     * Accepts a map with x, y and z keys or a positional list; each missing or unreadable
     * component takes the default's value, and any other value type returns a copy of the default.
     */
    public Vector readVector(String key, Vector defaultValue) {
        Object value = options.get(key);
        if (value instanceof Map<?, ?> map) {
            return new Vector(
                    readDoubleValue(map.get("x"), defaultValue.getX()),
                    readDoubleValue(map.get("y"), defaultValue.getY()),
                    readDoubleValue(map.get("z"), defaultValue.getZ())
            );
        }
        if (value instanceof List<?> list) {
            double x = list.size() > 0 ? readDoubleValue(list.get(0), defaultValue.getX()) : defaultValue.getX();
            double y = list.size() > 1 ? readDoubleValue(list.get(1), defaultValue.getY()) : defaultValue.getY();
            double z = list.size() > 2 ? readDoubleValue(list.get(2), defaultValue.getZ()) : defaultValue.getZ();
            return new Vector(x, y, z);
        }
        return defaultValue.clone();
    }

    public List<Vector> readVectorList(String key, List<Vector> defaultValue) {
        Object value = options.get(key);
        List<Vector> parsed = parseVectorList(value);
        // When nothing parses, the caller's default list itself is returned, not a copy.
        return parsed.isEmpty() ? defaultValue : parsed;
    }

    public static List<Vector> parseVectorList(Object raw) {
        return switch (raw) {
            case null -> List.of();
            // Elements that toVector cannot convert are dropped, so ["1,2,3", 7] yields one
            // vector.
            case List<?> list -> list.stream()
                    .map(OptionReader::toVector)
                    .filter(Objects::nonNull)
                    .toList();
            // A single map is accepted as a one-element list.
            case Map<?, ?> map -> {
                Vector vector = toVector(map);
                yield vector == null ? List.of() : List.of(vector);
            }
            default -> List.of();
        };
    }

    public static Vector toVector(Object raw) {
        // Unlike readVector, missing or unreadable components here become 0.
        if (raw instanceof Map<?, ?> map) {
            double x = readDoubleValue(map.get("x"), 0.0);
            double y = readDoubleValue(map.get("y"), 0.0);
            double z = readDoubleValue(map.get("z"), 0.0);
            return new Vector(x, y, z);
        }
        if (raw instanceof List<?> list) {
            double x = list.size() > 0 ? readDoubleValue(list.get(0), 0.0) : 0.0;
            double y = list.size() > 1 ? readDoubleValue(list.get(1), 0.0) : 0.0;
            double z = list.size() > 2 ? readDoubleValue(list.get(2), 0.0) : 0.0;
            return new Vector(x, y, z);
        }
        // A string needs exactly three comma-separated parts: "1,2" returns null, while "a,b,c"
        // gives (0, 0, 0) because each unparseable part becomes 0.
        if (raw instanceof String str) {
            String[] parts = str.split(",");
            if (parts.length == 3) {
                return new Vector(
                        readDoubleValue(parts[0], 0.0),
                        readDoubleValue(parts[1], 0.0),
                        readDoubleValue(parts[2], 0.0)
                );
            }
        }
        return null;
    }

    private static double readDoubleValue(Object value, double defaultValue) {
        return Optional.ofNullable(asNumber(value)).map(Number::doubleValue).orElse(defaultValue);
    }

    private static Number asNumber(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        // Blank strings and text that Double.parseDouble rejects count as absent, which makes
        // callers use their default.
        if (value instanceof String str && !str.isBlank()) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the backing map itself, so changes made through it are seen by this reader.
     */
    public Map<String, Object> raw() {
        return options;
    }
}
