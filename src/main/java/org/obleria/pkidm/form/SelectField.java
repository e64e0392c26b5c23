package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Single select field; its value is the id (Long) of the selected option.
 */
public class SelectField extends Field {

    /** Options and option groups */
    public List<SelectFieldValue> options = new ArrayList<>();

    /**
     * Create a select field without id or label.
     */
    public SelectField() {
    }

    /**
     * Create a select field.
     *
     * @param id the field id
     * @param label the label
     * @param editable true if the field can be changed
     * @param required true if a selection is required
     */
    public SelectField(String id, String label, boolean editable, boolean required) {
        super(id, label, editable, required);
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
        return "select";
    }

    /**
     * @return the first selected option or null
     */
    protected SelectValue getSelected() {
        // If several options are selected, the first in option order wins.
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            if (sv.selected) {
                return sv;
            }
        }
        return null;
    }

    /**
     * @return the id (Long) of the selected option or null
     */
    @Override
    public Object getValue() {
        SelectValue sv = getSelected();
        return sv == null ? null : Long.valueOf(sv.id);
    }

    /**
     * Select the option with the given id (a number) and unselect all others; null clears.
     */
    @Override
    public void setValue(Object value) {
        List<Long> ids = SelectFieldValue.toIds(value);
        // Only the first id counts: [7, 9] selects 7. An empty list or a non-numeric value clears
        // all.
        Long id = ids == null || ids.isEmpty() ? null : ids.get(0);
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            // Matches by numeric id, so options sharing an id are all selected.
            sv.selected = id != null && sv.id == id;
        }
    }

    @Override
    protected boolean take(Object posted) {
        Set<SelectValue> chosen = SelectFieldValue.resolve(options, posted, this);
        if (chosen == null) {
            return false;
        }
        // Checked after resolve, so its refusals take precedence. toIds is non-null here. The
        // count is of posted ids, so [3, 3] is refused.
        if (SelectFieldValue.toIds(posted).size() > 1) {
            message = "Only one value can be selected";
            return false;
        }
        // An empty post clears the selection. A selected disabled option is cleared as well, since
        // chosen never holds it.
        SelectFieldValue.select(options, chosen);
        return true;
    }
}
