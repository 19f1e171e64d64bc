/* Stand-in for the host program's Item: only what this project calls. */
package com.renlerex.sae.redox;

import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Base of the model's entities and their properties: an id, a display name and the relations it
 * takes part in. Items sort by id.
 */
public abstract class Item implements Serializable, Comparable<Item> {
    private static final long serialVersionUID = 1L;

    public static final Comparator<Item> DISPLAY_NAME_COMPARATOR =
        Comparator.comparing(Item::getDisplayName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                  .thenComparing(Comparator.naturalOrder());

    private static int nextId = 1;
    private final int id = nextId++;
    final List<Relation> forward = new ArrayList<>();
    final List<Relation> inverse = new ArrayList<>();

    public int getId() {
        return id;
    }

    public abstract String getDisplayName();

    public int compareTo(Item other) {
        return Integer.compare(id, other.id);
    }

    public SortedSet<Item> getRelated(Class<?> relation) {
        return getRelated(relation, true);
    }

    public SortedSet<Item> getRelated(Class<?> relation, boolean forward) {
        return getRelated(relation, forward, Item.class);
    }

    /** The items of the target class related to this one through the relation, either way. */
    public <T> SortedSet<T> getRelated(Class<?> relation, Class<T> target) {
        SortedSet<T> result = getRelated(relation, true, target);
        result.addAll(getRelated(relation, false, target));
        return result;
    }

    public <T> SortedSet<T> getRelated(Class<?> relation, boolean forward, Class<T> target) {
        return getRelated(relation, forward, target, 1);
    }

    public <T> SortedSet<T> getRelated(Class<?> relation, boolean forward, Class<T> target, int depth) {
        SortedSet<T> result = new TreeSet<>();
        getRelated(relation, forward, target, depth, result);
        return result;
    }

    /**
     * Adds to the collection the items of the target class reached through relations of the
     * given class in the given direction, following chains up to depth steps.
     */
    public void getRelated(Class<?> relation, boolean forward, Class<?> target, int depth, Collection<?> out) {
        walk(item -> {
            List<Item> next = new ArrayList<>();
            for (Relation r : forward ? item.forward : item.inverse) if (relation.isInstance(r)) next.add(forward ? r.to : r.from);
            return next;
        }, target, depth, out);
    }

    public SortedSet<Item> getRelated(UserDefinedRelations relation, boolean forward) {
        return getRelated(relation, forward, Item.class);
    }

    public <T> SortedSet<T> getRelated(UserDefinedRelations relation, boolean forward, Class<T> target) {
        SortedSet<T> result = new TreeSet<>();
        getRelated(relation, forward, target, 1, result);
        return result;
    }

    /** As for a relation class, through a relation the host derives. */
    public void getRelated(UserDefinedRelations relation, boolean forward, Class<?> target, int depth, Collection<?> out) {
        walk(item -> relation.getRelated(item, forward), target, depth, out);
    }

    @SuppressWarnings("unchecked")
    private void walk(Function<Item, List<Item>> step, Class<?> target, int depth, Collection<?> out) {
        List<Item> front = new ArrayList<>();
        front.add(this);
        List<Item> seen = new ArrayList<>(front);
        for (int i = 0; i < depth && !front.isEmpty(); i++) {
            List<Item> next = new ArrayList<>();
            for (Item item : front) {
                for (Item other : step.apply(item)) {
                    if (seen.contains(other)) continue;
                    seen.add(other);
                    next.add(other);
                    if (target.isInstance(other)) ((Collection<Object>) out).add(other);
                }
            }
            front = next;
        }
    }
}
