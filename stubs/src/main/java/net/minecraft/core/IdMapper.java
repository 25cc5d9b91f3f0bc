// Stand-in for Minecraft's IdMapper: dense numeric ids for values, in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public boolean contains(int id) {
        return id >= 0 && id < byId.size();
    }

    public T byId(int id) {
        return contains(id) ? byId.get(id) : null;
    }

    /** The id of {@code value}, or -1. */
    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }
}
