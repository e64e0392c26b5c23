package org.obleria.kess.joingroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content information of a service request to join a group of other
 * tokens.
 * Content contains the selected token and the selected group signer
 * certificate to join.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JoinGroupContent implements ServiceRequestContentView {

	/**
	 * Public fields are serialized by Jackson; values that are null are left out of the JSON.
	 */
	public Long groupSignerHolderId;
	public Long tokenId;
	public String holderName;
	/**
	 * Remains null until CreateGroupMemberAction finds or creates the holder.
	 */
	public Long holderId;

	/**
	 * Return the holder identifier of the holder element created or updated to represent
	 * the token in the group signer certificate. This is mainly to identify the certificate
	 * later for certificate issuance.
	 * 
	 * @return Identifier of the holder element configured in the database.
	 */
	public Long getHolderId() {
		return holderId;
	}

	/**
	 * Set the holder identifier created from the database system.
	 * 
	 * @param id Identifier of the created or updated database entry.
	 */
	public void setHolderId(Long id) {
		this.holderId = id;
	}

	/**
	 * Identifier of the holder element of the group signer certificate the token wants to join.
	 * @return Identifier of the holder element a token wants to join
	 */
	public Long getGroupSignerHolderId() {
		return groupSignerHolderId;
	}

	/**
	 * Set the group signer holder identifier a token wants to join.
	 * 
	 * @param groupSignerHolderId Identifier of the holder element representing the group signer certificate
	 */
	public void setGroupSignerHolderId(Long groupSignerHolderId) {
		this.groupSignerHolderId = groupSignerHolderId;
	}

	/**
	 * Identifier of a token a user want to join the group signer certificate.
	 * @return Identifier of a token a user want to join the group signer certificate
	 */
	public Long getTokenId() {
		return tokenId;
	}

	/**
	 * Set the identifier of a token a user want to join the group signer certificate.
	 * 
	 * @param tokenId Identifier of the token (database entry) a user want to join the group signer certificate.
	 */
	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

}
