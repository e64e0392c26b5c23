package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Multiple select field whose value is the list of the selected options' texts.
 */
public class StringMultiSelectField extends MultiSelectField {

    /**
     * @return the texts (List of String) of the selected options
     */
    @Override
    public Object getValue() {
        // Texts follow option order. A text shared by several selected options appears once per
        // option.
        List<String> texts = new ArrayList<>();
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            if (sv.selected) {
                texts.add(sv.value);
            }
        }
        return texts;
    }

    /**
     * Select exactly the options whose texts are in the list (a collection of strings); null or
     * an empty list clears.
     */
    @Override
    public void setValue(Object value) {
        // Anything but a collection clears all: a single string "a" selects nothing. Every option
        // whose text is listed gets selected.
        Collection<?> texts = value instanceof Collection ? (Collection<?>) value : List.of();
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            sv.selected = texts.contains(sv.value);
        }
    }
}
