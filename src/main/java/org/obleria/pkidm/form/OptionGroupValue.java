package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of options.
 */
public class OptionGroupValue extends SelectFieldValue {

    /** Group label */
    public String label;

    /** Options of the group */
    public List<SelectValue> value = new ArrayList<>();

    @Override
    void collect(List<SelectValue> into) {
        // Only the group's options are added, never the group itself, so its label is never a
        // choice.
        into.addAll(value);
    }
}
