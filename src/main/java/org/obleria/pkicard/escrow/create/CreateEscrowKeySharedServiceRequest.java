package org.obleria.pkicard.escrow.create;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;

/**
 * The part of the create escrow key service request that its token actions use.
 */
public abstract class CreateEscrowKeySharedServiceRequest extends ServiceRequestWithFormBase {

	public CreateEscrowKeySharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public abstract CreateEscrowKeyContent getContent();

	@Override
	public String getTokenPath() {
		return getContent().tokenPath;
	}
}
