package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Multiple select field; its value is the list of the selected options' ids (Long).
 */
public class MultiSelectField extends Field {

    /** Options and option groups */
    public List<SelectFieldValue> options = new ArrayList<>();

    /**
     * Create a multiple select field without id or label.
     */
    public MultiSelectField() {
    }

    /**
     * Add an option or option group.
     *
     * @param option the option
     */
    public void add(SelectFieldValue option) {
        options.add(option);
    }

    @Override
    public String getType() {
        return "multiselect";
    }

    /**
     * @return the ids (List of Long) of the selected options
     */
    @Override
    public Object getValue() {
        // Ids follow option order, with group members at their group's place, not the order they
        // were set or posted.
        List<Long> ids = new ArrayList<>();
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            if (sv.selected) {
                ids.add(sv.id);
            }
        }
        return ids;
    }

    /**
     * Select exactly the options whose ids are in the list; null clears.
     */
    @Override
    public void setValue(Object value) {
        // A non-numeric element makes ids null, which clears every option, disabled ones too.
        List<Long> ids = SelectFieldValue.toIds(value);
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            sv.selected = ids != null && ids.contains(sv.id);
        }
    }

    /**
     * Posted ids select the enabled options; disabled options keep their state.
     */
    @Override
    protected boolean take(Object posted) {
        // A refusal leaves every option unchanged. chosen never holds a disabled option, because
        // resolve refuses those.
        Set<SelectValue> chosen = SelectFieldValue.resolve(options, posted, this);
        if (chosen == null) {
            return false;
        }
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            // Skipping disabled options keeps a preselected disabled option selected across posts.
            if (!sv.disabled) {
                sv.selected = chosen.contains(sv);
            }
        }
        return true;
    }
}
