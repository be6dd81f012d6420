/*
 * Keeps one contribution per owner in a map sorted by owner name. put replaces an owner's earlier
 * entry, remove reports whether there was one, and all hands out a snapshot in that order.
 */
package dev.zenlenix.bench.pack;

import dev.zenlenix.bench.api.PackContributor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The plugins that brought a resource pack, keyed by owner. Kept sorted by owner ignoring case; the
 * exact-case tiebreak keeps owners that differ only in case from overwriting each other.
 */
public final class PackContributors {
    /**
     * Example: "Foo" and "foo" are equal ignoring case, so compareTo decides and both stay, with
     * "Foo" first. A null owner makes this comparator throw.
     */
    private final Map<String, PackContributor> byName = new TreeMap<>((a, b) -> {
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    });

    /** Adds or replaces this plugin's contribution. */
    public void put(String owner, PackContributor contributor) {
        byName.put(owner, contributor);
    }

    /** Removes a plugin's contribution: nothing of theirs reaches the pack. */
    public boolean remove(String owner) {
        return byName.remove(owner) != null;
    }

    public void clear() {
        byName.clear();
    }

    /** A copy in owner order, so later changes here do not affect the caller. */
    public Map<String, PackContributor> all() {
        return new LinkedHashMap<>(byName);
    }
}
