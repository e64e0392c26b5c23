package org.obleria.pkidm.form;

/**
 * Text input field with optional length limits and an overridable check.
 */
public class StringInputField extends InputField {

    /** Current text */
    public String value;

    /** Minimum length, 0 if not set */
    public int min;

    /** Maximum length, 0 if not set */
    public int max;

    /** Placeholder shown while empty */
    public String placeholder;

    /**
     * Create an empty text field.
     *
     * @param id the field id
     * @param label the label
     * @param type the input type, e.g. {@link InputField#TYPE_TEXT}
     * @param size the display size
     * @param editable true if the field can be changed
     */
    public StringInputField(String id, String label, String type, int size, boolean editable) {
        // The text starts as null, not empty.
        this(id, label, type, size, editable, null);
    }

    /**
     * Create a text field with a value.
     *
     * @param id the field id
     * @param label the label
     * @param type the input type, e.g. {@link InputField#TYPE_TEXT}
     * @param size the display size
     * @param editable true if the field can be changed
     * @param value the initial text
     */
    public StringInputField(String id, String label, String type, int size, boolean editable, String value) {
        super(id, label, type, size, editable);
        this.value = value;
    }

    /**
     * @return the text (a String) or null
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Set the text; non-string values are converted with String.valueOf.
     */
    @Override
    public void setValue(Object value) {
        // Any object becomes text, e.g. 42 becomes "42". Nothing is refused here.
        this.value = value == null ? null : String.valueOf(value);
    }

    /**
     * Check the text beyond required and length; subclasses set {@link #message} and return false.
     *
     * @param value the text, may be null
     * @return true if valid
     */
    public boolean isValid(String value) {
        return true;
    }

    @Override
    protected boolean take(Object posted) {
        // Posting never fails; all checks run in validate.
        setValue(posted);
        return true;
    }

    @Override
    protected boolean validate() {
        // The base checks, such as required, run first, so their message wins.
        if (!super.validate()) {
            return false;
        }
        // Null or empty text skips the length limits, so an empty optional field passes.
        if (value != null && !value.isEmpty()) {
            // A limit of 0 is off: min 3 refuses "ab", while max 0 allows any length.
            if (min > 0 && value.length() < min) {
                message = "Value must have at least " + min + " characters";
                return false;
            }
            if (max > 0 && value.length() > max) {
                message = "Value must have at most " + max + " characters";
                return false;
            }
        }
        // Runs for null and empty text too, so overrides must accept null.
        return isValid(value);
    }
}
