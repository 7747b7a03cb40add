package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

// List helpers: split a list evenly, subtract one list from another.
public class ListUtil {

    // Spreads source over exactly n lists; the first (size % n) lists get one element more.
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>();
        if (n <= 0) {
            return result;
        }
        int size = source == null ? 0 : source.size();
        int base = size / n;
        int extra = size % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + base + (i < extra ? 1 : 0);
            result.add(size == 0 ? new ArrayList<>() : new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    // A new mutable list of the elements of source that are not in toRemove; neither argument changes.
    public static <T> List<T> removeAll(List<T> source, List<T> toRemove) {
        List<T> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        Collection<T> removed = toRemove == null ? new HashSet<>() : new HashSet<>(toRemove);
        for (T item : source) {
            if (!removed.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
