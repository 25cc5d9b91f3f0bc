// Stand-in for Minecraft's Registry: values by id in registration order, with tags; unknown ids give the default value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<Identifier, List<T>> tags = new LinkedHashMap<>();
    private final Identifier defaultKey;

    public Registry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * A repeated key overwrites here; Minecraft's registry throws.
     */
    public T register(Identifier key, T value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public void tag(Identifier tag, T value) {
        tags.computeIfAbsent(tag, key -> new ArrayList<>()).add(value);
    }

    /**
     * An unregistered value gives null here; Minecraft's defaulted registry gives its default key.
     */
    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public T getValue(Identifier key) {
        T value = byKey.get(key);
        return value != null ? value : byKey.get(defaultKey);
    }

    public Stream<HolderSet.Named<T>> getTags() {
        return tags.entrySet().stream().map(tag -> new HolderSet.Named<>(new TagKey<T>(tag.getKey()),
                tag.getValue().stream().map(Holder::direct).toList()));
    }

    @Override
    public Iterator<T> iterator() {
        return byKey.values().iterator();
    }
}
