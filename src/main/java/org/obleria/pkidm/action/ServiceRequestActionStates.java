package org.obleria.pkidm.action;

/**
 * The outcome of an executed service request action.
 */
public enum ServiceRequestActionStates {
	/**
	 * Only two outcomes; an executed action either completed or failed.
	 */
	COMPLETED, FAILED
}
