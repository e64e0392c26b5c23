/*
 * Token action that reads the key domains of the request's token and stores them in the request
 * content, where getKeyDomain later matches the chosen hash code against them. The default key
 * domain UID and the list of key domain UIDs come from the card service and go to setKeyDomains,
 * which stores them as upper-case hex.
 */
package org.obleria.pkicard.groupsigner;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.OpenCardException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Read the default key domain and the key domains of the request's token into the content.
 */
public class EnumerateKeyDomains extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.enumerateKeyDomains";

	private final CreateGroupSharedServiceRequest sr;

	public EnumerateKeyDomains(CreateGroupSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		try {
			// Both card reads finish before setKeyDomains runs, so a failed read leaves the
			// content untouched; setKeyDomains builds a new list each time, so repeating the
			// action adds no duplicates.
			sr.setKeyDomains(service.getDefaultKeyDomainUID(), service.getKeyDomains());
		} catch (OpenCardException e) {
			throw new ServiceRequestActionException("Enumeration of key domains failed", e);
		}
		sr.setStatusInfo("Key domains enumerated");
	}
}
