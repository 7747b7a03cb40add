package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// List helpers: split a list evenly, subtract one list from another.
public class ListUtil {

    // Spreads source over exactly n lists; the first (size % n) lists get one element more.
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + source.size() / n + (i < source.size() % n ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    // A new mutable list of the elements of source that are not in toRemove (which may be null); neither argument changes.
    public static <T> List<T> removeAll(List<T> source, List<T> toRemove) {
        List<T> result = new ArrayList<>(source);
        if (toRemove != null) {
            result.removeAll(new HashSet<>(toRemove));
        }
        return result;
    }
}
