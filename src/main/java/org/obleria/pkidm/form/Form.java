package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A form of sections and fields; subclasses build the fields and save them into the content.
 * Only the sections are part of the JSON view.
 */
public abstract class Form {

    /** Sections in display order */
    public List<Section> sections = new ArrayList<>();

    /**
     * Build the sections and fields.
     */
    public abstract void buildForm();

    /**
     * Save the field values into the content.
     *
     * @return true if data has changed
     */
    public boolean saveForm() {
        // By default nothing is saved and no change is reported.
        return false;
    }

    /**
     * Take and validate the posted values of editable fields.
     * Fields not posted keep their values.
     *
     * @param args posted values keyed by field id, may be null
     * @return true if all posted values are valid
     */
    public boolean setFields(Map<String, Object> args) {
        boolean valid = true;
        List<Field> posted = new ArrayList<>();

        for (Section section : sections) {
            for (Field field : section.fields) {
                // Messages are cleared on every field, so fields not posted lose stale messages
                // too.
                field.message = null;
                // With args null nothing is taken and the result is true.
                if (field.editable && args != null && field.id != null && args.containsKey(field.id)) {
                    posted.add(field);
                    if (!field.take(args.get(field.id))) {
                        valid = false;
                    }
                }
            }
        }
        // Validate the posted fields after all values are taken, so a check may look at others
        for (Field field : posted) {
            // A field whose take set a message keeps that message and is not validated again.
            if (field.message == null && !field.validate()) {
                valid = false;
            }
        }
        return valid;
    }
}
