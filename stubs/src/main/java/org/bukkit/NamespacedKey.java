// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

import java.util.regex.Pattern;

/** A key such as {@code minecraft:flame}: a namespace and a path. */
public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        if (!PATH.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        return new NamespacedKey("minecraft", key);
    }

    /** Reads {@code namespace:key}, or a bare key in the minecraft namespace; null when invalid. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }
}
