package org.obleria.pkidm.form;

/**
 * Single select field whose value is the text of the selected option.
 */
public class StringSelectField extends SelectField {

    /**
     * Create a select field.
     *
     * @param id the field id
     * @param label the label
     * @param editable true if the field can be changed
     * @param required true if a selection is required
     */
    public StringSelectField(String id, String label, boolean editable, boolean required) {
        super(id, label, editable, required);
    }

    /**
     * @return the text (a String) of the selected option or null
     */
    @Override
    public Object getValue() {
        // The text of the first selected option in option order.
        SelectValue sv = getSelected();
        return sv == null ? null : sv.value;
    }

    /**
     * Select the first option whose text equals the value and unselect all others; null clears.
     */
    @Override
    public void setValue(Object value) {
        boolean found = false;
        for (SelectValue sv : SelectFieldValue.flatten(options)) {
            // found stops after the first match, so with duplicate texts only the first option is
            // selected. A value with no match clears all.
            sv.selected = !found && value != null && value.equals(sv.value);
            found |= sv.selected;
        }
    }
}
