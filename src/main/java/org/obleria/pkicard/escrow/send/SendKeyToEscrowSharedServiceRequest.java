package org.obleria.pkicard.escrow.send;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.KeyEscrowHolder;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;

/**
 * The part of the send key to escrow service request that its token actions use.
 */
public abstract class SendKeyToEscrowSharedServiceRequest extends ServiceRequestWithFormBase {

	private SendKeyToEscrowContent content;

	public SendKeyToEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public SendKeyToEscrowContent getContent() {
		if (content == null) {
			// Parsed once and cached, so later calls see the changes the actions make.
			content = getContentView(SendKeyToEscrowContent.class);
		}
		return content;
	}

	@Override
	public String getTokenPath() {
		return getContent().tokenPath;
	}

	/**
	 * @return the holder of the escrow key the keys are sent to
	 */
	public KeyEscrowHolder getKeyEscrowHolder() {
		// Reads the holder from the database on every call, so a changed escrow holder id takes
		// effect at once. The handle is closed before returning.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return new KeyEscrowHolder(handle.attach(HolderDAO.class).getHolder(getContent().keyEscrowHolderId));
		}
	}
}
