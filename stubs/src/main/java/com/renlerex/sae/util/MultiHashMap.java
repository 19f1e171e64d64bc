/* Stand-in for the host program's MultiHashMap: only what this project calls. */
package com.renlerex.sae.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/** A map that keeps a list of values under each key. */
public class MultiHashMap {
    private final HashMap<Object, List<Object>> map;
    private final int listCapacity;
    private final boolean allowDuplicates;

    /**
     * @param allowDuplicates whether a value already listed under a key is listed again when it
     *        is put once more
     */
    public MultiHashMap(int initialCapacity, int listCapacity, boolean allowDuplicates) {
        this.map = new HashMap<>(initialCapacity);
        this.listCapacity = listCapacity;
        this.allowDuplicates = allowDuplicates;
    }

    /** Adds the value to the list of the key. */
    public void put(Object key, Object value) {
        List<Object> list = map.computeIfAbsent(key, k -> new ArrayList<>(listCapacity));
        if (allowDuplicates || !list.contains(value)) list.add(value);
    }

    /** The values of the key, or null when it has none. */
    public List getList(Object key) {
        return map.get(key);
    }

    public Set keySet() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }
}
