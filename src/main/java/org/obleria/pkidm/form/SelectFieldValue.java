package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An entry in the options of a select field: a {@link SelectValue} or an {@link OptionGroupValue}.
 */
public abstract class SelectFieldValue {

    /**
     * Add the select values of this entry to the list.
     *
     * @param into the list to add to
     */
    abstract void collect(List<SelectValue> into);

    /**
     * All select values of the options, including those inside option groups.
     */
    static List<SelectValue> flatten(List<SelectFieldValue> options) {
        // Order is option order, with each group's members at the group's place.
        List<SelectValue> list = new ArrayList<>();
        for (SelectFieldValue option : options) {
            option.collect(list);
        }
        return list;
    }

    /**
     * Mark exactly the chosen values selected.
     */
    static void select(List<SelectFieldValue> options, Collection<SelectValue> chosen) {
        for (SelectValue sv : flatten(options)) {
            // contains matches by instance, not by id, since SelectValue keeps Object equality.
            sv.selected = chosen.contains(sv);
        }
    }

    /**
     * Turn a value into a list of ids: a number or a collection of numbers.
     *
     * @return the ids, or null if a value is not a number
     */
    static List<Long> toIds(Object value) {
        List<Long> ids = new ArrayList<>();
        // A single value is wrapped and null gives an empty list: 5 gives [5], null gives [].
        Collection<?> elements = value == null ? List.of() : value instanceof Collection ? (Collection<?>) value : List.of(value);
        for (Object e : elements) {
            if (!(e instanceof Number)) {
                // One bad element refuses all: [1, "2"] gives null.
                return null;
            }
            // Fractions are truncated: 2.7 becomes 2.
            ids.add(((Number) e).longValue());
        }
        return ids;
    }

    /**
     * Resolve posted option ids to the offered, enabled select values; a refusal sets the field's
     * message.
     *
     * @return the chosen values or null if refused
     */
    static Set<SelectValue> resolve(List<SelectFieldValue> options, Object posted, Field field) {
        List<Long> ids = toIds(posted);
        if (ids == null) {
            field.message = "Invalid value";
            return null;
        }
        List<SelectValue> all = flatten(options);
        // Keeps posted order, and a repeated id adds its values only once.
        Set<SelectValue> chosen = new LinkedHashSet<>();
        for (Long id : ids) {
            boolean found = false;
            // Every option with the id is taken, and any disabled one among them refuses the whole
            // post.
            for (SelectValue sv : all) {
                if (sv.id == id) {
                    if (sv.disabled) {
                        field.message = "Value can not be selected";
                        return null;
                    }
                    chosen.add(sv);
                    found = true;
                }
            }
            if (!found) {
                field.message = "Value is not a valid choice";
                return null;
            }
        }
        return chosen;
    }
}
