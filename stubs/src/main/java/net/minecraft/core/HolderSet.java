// Stand-in for Minecraft's HolderSet: a set of registry entries, such as the members of a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {

    /** A tag's members, in registry order. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> members;

        public Named(TagKey<T> key, List<Holder<T>> members) {
            this.key = key;
            this.members = members;
        }

        public TagKey<T> key() {
            return key;
        }

        /** The stand-in's tags are always bound. */
        public boolean isBound() {
            return true;
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return members.iterator();
        }
    }
}
