// Stand-in for Minecraft 1.20.1's net.minecraft.core.IdMapper (host program; see README).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Values numbered in the order they are added. */
public class IdMapper<T> implements Iterable<T> {
    private final List<T> idToT = new ArrayList<>();

    public void add(T value) {
        idToT.add(value);
    }

    @Override
    public Iterator<T> iterator() {
        return idToT.iterator();
    }
}
