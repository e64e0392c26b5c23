package org.obleria.pkicard.groupsigner;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Create the group signer key in the chosen key domain on the trust center's token.
 */
public class CreateGroupSignerAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.createGroupSigner";

	private final CreateGroupSharedServiceRequest sr;

	public CreateGroupSignerAction(CreateGroupSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	/**
	 * @return true with token, key domain, group name and label set in life cycle 2 or 3
	 */
	@Override
	public boolean preFlightCheck() {
		CreateSignerContent content = sr.getContent();
		if (sr.getLifeCycle() != 2 && sr.getLifeCycle() != 3) {
			return false;
		}
		return content.tokenPath != null && sr.getKeyDomain() != null
				&& content.holderName != null && !content.holderName.isEmpty()
				&& content.label != null && !content.label.isEmpty();
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Group signer creation is not available");
	}
}
