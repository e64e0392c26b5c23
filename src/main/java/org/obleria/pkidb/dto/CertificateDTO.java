package org.obleria.pkidb.dto;

/**
 * A certificate row: an encoded CVC of a holder with its certificate holder reference.
 */
public class CertificateDTO {

	private Long holderId;
	/**
	 * The text form built by SCHSMTokenCertificateImporter.getCHR, e.g. UTCC00001.
	 */
	private String certificateHolderReference;
	private byte[] bytes;

	public Long getHolderId() {
		return holderId;
	}

	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}

	public String getCertificateHolderReference() {
		return certificateHolderReference;
	}

	public void setCertificateHolderReference(String certificateHolderReference) {
		this.certificateHolderReference = certificateHolderReference;
	}

	/**
	 * Returns the stored array itself, so changing it changes this DTO.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
