package org.obleria.pkidm.json;

import java.util.Map;

/**
 * An action posted by a client: the action key and the form values as arguments.
 */
public class JSONAction {
	public String action;
	/**
	 * Handed to the form's setFields on save and submit.
	 */
	public Map<String, Object> args;
}
