package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A form of sections and fields; subclasses build the fields and save them into the content.
 * Only the sections are part of the JSON view.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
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
        return false;
    }

    /**
     * Take the posted values of editable fields and validate all editable fields.
     * Fields not posted keep their values.
     *
     * @param args posted values keyed by field id, may be null
     * @return true if all editable fields are valid
     */
    public boolean setFields(Map<String, Object> args) {
        boolean valid = true;
        List<Field> refused = new ArrayList<>();

        for (Section section : sections) {
            for (Field field : section.fields) {
                field.message = null;
                if (field.editable && args != null && field.id != null && args.containsKey(field.id)) {
                    if (!field.take(args.get(field.id))) {
                        refused.add(field);
                        valid = false;
                    }
                }
            }
        }
        // Validate after all values are taken, so a check may look at other fields
        for (Section section : sections) {
            for (Field field : section.fields) {
                if (field.editable && !refused.contains(field) && !field.validate()) {
                    valid = false;
                }
            }
        }
        return valid;
    }
}
