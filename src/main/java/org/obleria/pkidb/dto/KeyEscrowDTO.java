package org.obleria.pkidb.dto;

/**
 * A key in escrow: a key wrapped for the escrow key of a signer, named by its alias.
 */
public class KeyEscrowDTO {

	private Long id;
	private Long signerId;
	private String name;
	/**
	 * The getter and setter pass this array itself, not a copy, so changes show through both.
	 */
	private byte[] wrappedKey;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	public void setWrappedKey(byte[] wrappedKey) {
		this.wrappedKey = wrappedKey;
	}
}
