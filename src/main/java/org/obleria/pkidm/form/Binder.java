package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Binds form fields to the properties of a content object.
 * {@link #from(Object)} fills the fields and keeps a snapshot of each value, {@link #to(Object)}
 * writes the fields whose value differs from it back, e.g. a posted value or a preselection.
 *
 * @param <T> the content type
 */
public class Binder<T> {

    private final Class<T> type;
    private final List<Binding> bindings = new ArrayList<>();

    /**
     * Create a binder.
     *
     * @param type the content class
     */
    public Binder(Class<T> type) {
        this.type = type;
    }

    /**
     * Bind a field to a content property.
     *
     * @param field the field
     * @param getter reads the property from the content
     * @param setter writes the field value into the content
     * @return the binding
     */
    @SuppressWarnings("unchecked")
    public <V, F extends Field> Binding bind(F field, Function<T, V> getter, BiConsumer<T, V> setter) {
        // type.cast makes content of another class fail with ClassCastException; the cast of the
        // value to V is unchecked.
        Binding binding = new Binding(field,
                content -> getter.apply(type.cast(content)),
                (content, value) -> setter.accept(type.cast(content), (V) value));
        bindings.add(binding);
        return binding;
    }

    /**
     * Fill the bound fields from the content and keep the values as snapshot.
     * A null property leaves the field's own value.
     *
     * @param content the content
     */
    public void from(T content) {
        for (Binding binding : bindings) {
            binding.from(content);
        }
    }

    /**
     * @param content the content
     * @return true if any bound field differs from its snapshot
     */
    public boolean hasChanged(T content) {
        for (Binding binding : bindings) {
            if (binding.hasChanged(content)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Write the values of the bound fields that differ from their snapshot into the content.
     *
     * @param content the content
     */
    public void to(T content) {
        for (Binding binding : bindings) {
            // Only changed values are written, so properties the form did not touch keep what the
            // content holds.
            if (binding.hasChanged(content)) {
                binding.setter.accept(content, binding.field.getValue());
            }
        }
    }

    /**
     * A field bound to a content property.
     */
    public static class Binding {

        private final Field field;
        private final Function<Object, Object> getter;
        private final BiConsumer<Object, Object> setter;
        private Object snapshot;

        Binding(Field field, Function<Object, Object> getter, BiConsumer<Object, Object> setter) {
            this.field = field;
            this.getter = getter;
            this.setter = setter;
        }

        void from(Object content) {
            Object value = getter.apply(content);
            // A collection is copied so that changes made through the field to the same instance
            // do not also change the snapshot.
            snapshot = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
            // With a null property the snapshot is null while the field keeps its preset, so to()
            // writes that preset as a change.
            if (value != null) {
                field.setValue(value);
            }
        }

        /**
         * Compare the field's current value with the snapshot taken by {@link Binder#from(Object)}.
         *
         * @param content the content
         * @return true if the value has changed
         */
        public boolean hasChanged(Object content) {
            return !same(snapshot, field.getValue());
        }

        /**
         * Values are the same when equal; collections when they hold the same elements, null
         * counting as empty.
         */
        private static boolean same(Object a, Object b) {
            // Collections compare as sets: [a, b] and [b, a, a] are the same, and null equals an
            // empty collection.
            if (a instanceof Collection || b instanceof Collection) {
                return asSet(a).equals(asSet(b));
            }
            return Objects.equals(a, b);
        }

        private static Set<Object> asSet(Object o) {
            return o == null ? Set.of() : new HashSet<>((Collection<?>) o);
        }
    }
}
