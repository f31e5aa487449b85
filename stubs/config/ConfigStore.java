// Stand-in for the host's remote config store, which cannot be had here: values the host puts, read by key.
package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigStore {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        VALUES.put(key, value);
    }

    public static <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = VALUES.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
