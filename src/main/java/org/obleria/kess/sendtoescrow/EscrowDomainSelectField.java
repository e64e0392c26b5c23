/*
 * Select field that looks up, through the HSM service, every provider serving the escrow holder's
 * signer key domain. It offers one option group per token, labelled with the token id and holding
 * a single key-domain value built from the token's default key domain UID and that key domain. A
 * token whose lookup throws is logged and skipped, so the remaining tokens are still listed.
 */
package org.obleria.kess.sendtoescrow;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.cert.CertPathBuilderException;
import java.util.ArrayList;

import opencard.core.OpenCardException;

import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.KeyDomainSelectField;
import org.obleria.pkidm.form.OptionGroupValue;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EscrowDomainSelectField extends KeyDomainSelectField {

	private final Logger logger = LoggerFactory.getLogger(EscrowDomainSelectField.class);

	public EscrowDomainSelectField(String id, String label, boolean editable, CVCertificateHolder keyEscrowHolder) {
		super(id, label, editable);
		HSMService hsmService = PKIDMContext.getHSMService();
		byte[] keyDomain = keyEscrowHolder.getSigner().getKeyDomain();
		ArrayList<SmartCardHSMProvider> providers = hsmService.getProvider(keyDomain);
		for (SmartCardHSMProvider provider : providers) {

			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			try {
				OptionGroupValue opt = new OptionGroupValue();
				opt.label = service.getId();
				opt.value.add(createKeyDomainSelectValue(service.getDefaultKeyDomainUID(), keyDomain));
				// The group is added only after its value was built, so a failing token leaves no
				// empty group behind.
				add(opt);
			}  catch (OpenCardException | CertPathBuilderException e) {
				logger.warn("Enumeration of key domains failed for token " + id, e);
			}
		}
	}

}
