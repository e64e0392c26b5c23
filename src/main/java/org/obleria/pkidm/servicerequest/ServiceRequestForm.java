package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

/**
 * A service request with a form.
 */
public interface ServiceRequestForm {

	Form getForm();

	/**
	 * Take the values posted with an action into the form and save them.
	 *
	 * @param data the posted action
	 * @return false if a field was refused
	 */
	boolean processForm(JSONAction data);

	/**
	 * processForm calls this only after every posted field was taken.
	 */
	void commitForm();
}
