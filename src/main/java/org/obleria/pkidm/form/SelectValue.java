package org.obleria.pkidm.form;

import java.util.List;

/**
 * A selectable option with an id and a text.
 */
public class SelectValue extends SelectFieldValue {

    /** Option id, posted by the client */
    public long id;

    /** Option text */
    public String value;

    /** True if selected */
    public boolean selected;

    /** True if the option can not be selected by the client */
    public boolean disabled;

    /**
     * Create an unselected option.
     *
     * @param id the option id
     * @param value the option text
     */
    public SelectValue(long id, String value) {
        this(id, value, false);
    }

    /**
     * Create an option.
     *
     * @param id the option id
     * @param value the option text
     * @param selected true if selected
     */
    public SelectValue(long id, String value, boolean selected) {
        // disabled stays false here, so set it after construction to block client selection.
        // Equality stays Object identity, which select and resolve rely on.
        this.id = id;
        this.value = value;
        this.selected = selected;
    }

    @Override
    void collect(List<SelectValue> into) {
        // Adds itself, so flatten lists each option once at its own place.
        into.add(this);
    }
}
