package org.obleria.pkidm.form;

import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common base of all form fields: identity, label, flags and the validation message.
 */
public abstract class Field {

    /** Field id, the key of the posted value */
    public String id;

    /** Label (message key) */
    public String label;

    /** Only editable fields take posted values and are validated */
    public boolean editable;

    /** A value must be present */
    public boolean required;

    /** The client posts the form when the value changes */
    public boolean postOnChange;

    /** Validation message, null when valid */
    public String message;

    /**
     * Create a field without id or label.
     */
    protected Field() {
    }

    /**
     * Create a field.
     *
     * @param id the field id
     * @param label the label
     * @param editable true if the field can be changed
     * @param required true if a value is required
     */
    protected Field(String id, String label, boolean editable, boolean required) {
        this.id = id;
        this.label = label;
        this.editable = editable;
        this.required = required;
    }

    /**
     * Type name of the field in the view.
     *
     * @return the type name
     */
    @JsonProperty("type")
    public abstract String getType();

    /**
     * Current value of the field.
     *
     * @return the value or null
     */
    public abstract Object getValue();

    /**
     * Set the value of the field.
     *
     * @param value the new value or null
     */
    public abstract void setValue(Object value);

    /**
     * Take a posted value; a refused value sets the message.
     *
     * @param posted the value from the posted arguments
     * @return false if the value was refused
     */
    protected abstract boolean take(Object posted);

    /**
     * Validate the current value and set the message.
     *
     * @return true if valid
     */
    protected boolean validate() {
        // An empty string or empty collection fails a required field just as null does.
        if (required && isEmpty()) {
            message = "Value is required";
            return false;
        }
        return true;
    }

    /**
     * @return true if the value is null, an empty string or an empty collection
     */
    protected boolean isEmpty() {
        Object v = getValue();
        // Only zero length counts: a string of spaces is a value.
        return v == null
                || (v instanceof String && ((String) v).isEmpty())
                || (v instanceof Collection && ((Collection<?>) v).isEmpty());
    }
}
