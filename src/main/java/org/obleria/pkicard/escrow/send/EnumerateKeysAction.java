/*
 * First step of sending keys to escrow. It reads every key alias on the presented token, removes
 * those already recorded in escrowedAliases, and stores the rest in aliases, which
 * SendKeyToEscrowAction then wraps.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;

/**
 * List the keys of the request's token, but those already in escrow, into the content.
 */
public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.enumerateKeys";

	private final SendKeyToEscrowSharedServiceRequest sr;

	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		SendKeyToEscrowContent content = sr.getContent();
		// The aliases are copied into a new list so that removeAll does not change the collection
		// the card service returned.
		List<String> aliases = new ArrayList<>(provider.getSmartCardHSMCardService().getAliases());
		if (content.escrowedAliases != null) {
			aliases.removeAll(content.escrowedAliases);
		}
		content.aliases = aliases;
		// For example, six aliases with two already escrowed gives "4 keys found".
		sr.setStatusInfo(aliases.size() + " keys found");
	}
}
