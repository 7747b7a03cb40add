package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

// Builds an object from its no-arg constructor and a chain of setters.
public class PermBuilder<T> {

    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    public static <T> PermBuilder<T> of(Supplier<T> creator) {
        return new PermBuilder<>(creator.get());
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    public T build() {
        return instance;
    }
}
