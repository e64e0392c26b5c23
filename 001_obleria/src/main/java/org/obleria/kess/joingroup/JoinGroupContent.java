package org.obleria.kess.joingroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Unknown JSON properties are ignored and null fields are left out on output, so stored content
 * with extra or missing ids still reads and writes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JoinGroupContent implements ServiceRequestContentView {
	
	public Long groupSignerHolderId;
	public Long tokenId;
	public Long holderId;
	
	public Long getHolderId() {
		return holderId;
	}
	public void setHolderId(Long id) {
		this.holderId = id;
	}
	public Long getGroupSignerHolderId() {
		return groupSignerHolderId;
	}
	public void setGroupSignerHolderId(Long groupSignerHolderId) {
		this.groupSignerHolderId = groupSignerHolderId;
	}
	public Long getTokenId() {
		return tokenId;
	}
	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}
	
}
