// Stand-in for TAB's placeholder manager: keeps the registered placeholders and fills them into text.
package me.neznamy.tab.api.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class PlaceholderManager {

    private final Map<String, Supplier<?>> placeholders = new ConcurrentHashMap<>();

    /**
     * Ignores refresh, which TAB uses to cache the value between updates.
     */
    public void registerServerPlaceholder(String identifier, int refresh, Supplier<?> supplier) {
        placeholders.put(identifier, supplier);
    }

    public String replace(String text) {
        for (Map.Entry<String, Supplier<?>> placeholder : placeholders.entrySet()) {
            if (text != null && text.contains(placeholder.getKey())) {
                text = text.replace(placeholder.getKey(), String.valueOf(placeholder.getValue().get()));
            }
        }
        return text;
    }
}
