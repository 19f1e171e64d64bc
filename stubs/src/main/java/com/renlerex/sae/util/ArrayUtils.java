/* Stand-in for the host program's ArrayUtils: only what this project calls. */
package com.renlerex.sae.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Helpers on arrays. */
public class ArrayUtils {

    /** Sorts the keys, and puts the elements of each parallel array in the same new order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(Comparator comparator, Object[] keys, Object[][] parallel) {
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Object[] oldKeys = keys.clone();
        Arrays.sort(order, (a, b) -> comparator.compare(oldKeys[a], oldKeys[b]));
        for (Object[] array : parallel) {
            Object[] old = array.clone();
            for (int i = 0; i < order.length; i++) array[i] = old[order[i]];
        }
        for (int i = 0; i < order.length; i++) keys[i] = oldKeys[order[i]];
    }

    /** The index of the first element equal to the object, or -1. */
    public static int indexOf(Object[] array, Object o) {
        for (int i = 0; i < array.length; i++) if (o == null ? array[i] == null : o.equals(array[i])) return i;
        return -1;
    }

    /** The array without its nulls, of the same runtime type. */
    public static Object[] removeNulls(Object[] array) {
        List<Object> kept = new ArrayList<>();
        for (Object o : array) if (o != null) kept.add(o);
        return kept.toArray((Object[]) Array.newInstance(array.getClass().getComponentType(), kept.size()));
    }
}
