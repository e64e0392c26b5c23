package org.obleria.pkidm.form;

/**
 * Base of input fields with an input type and a display size.
 */
public abstract class InputField extends Field {

    /** Input type for plain text */
    public static final String TYPE_TEXT = "text";

    /** Input type, e.g. {@link #TYPE_TEXT} */
    public String inputType;

    /** Display size in characters */
    public int size;

    /**
     * Create an input field.
     *
     * @param id the field id
     * @param label the label
     * @param inputType the input type
     * @param size the display size
     * @param editable true if the field can be changed
     */
    protected InputField(String id, String label, String inputType, int size, boolean editable) {
        // Never required through this constructor; required is public and may be set afterwards.
        super(id, label, editable, false);
        this.inputType = inputType;
        this.size = size;
    }

    @Override
    public String getType() {
        // All input fields share the view type input; inputType tells them apart.
        return "input";
    }
}
