package org.obleria.pkidb.dto;

/**
 * A signer row: the key of a holder on a token, with its key domain.
 */
public class SignerDTO {

	/**
	 * Not bound by SignerDAO.create, so it is set only on rows read back from the table.
	 */
	private Long id;
	private Long holderId;
	private String name;
	/**
	 * Raw UID bytes; KeyDomainSelectField shows such a UID as upper-case hex.
	 */
	private byte[] keyDomain;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getHolderId() {
		return holderId;
	}

	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(byte[] keyDomain) {
		this.keyDomain = keyDomain;
	}
}
