package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of fields with a legend.
 */
public class Section {

    /** Section id */
    public String id;

    /** Legend (message key) */
    public String legend;

    /** Fields in display order */
    public List<Field> fields = new ArrayList<>();
}
