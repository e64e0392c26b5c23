/* Stand-in for the SmartCard-HSM card service: a software token with real EC P-256 keys, key domains and a device certificate chain SRCA -> DICA -> device issued by a stand-in manufacturer CA. */
package de.cardcontact.opencard.service.smartcardhsm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPathBuilderException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.OpenCardException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.eac.CertificateHolderAuthorization;
import org.bouncycastle.asn1.eac.CertificateHolderReference;
import org.bouncycastle.asn1.eac.CertificationAuthorityReference;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.eac.PackedDate;
import org.bouncycastle.asn1.eac.PublicKeyDataObject;
import org.bouncycastle.eac.EACCertificateBuilder;
import org.bouncycastle.eac.EACCertificateHolder;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.EACSigner;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignerBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A software SmartCard-HSM. A token is named by its path {@code /SRCA/DICA/DEVICE}, the three
 * certificate holder references (CHRs) of its device certificate chain, for example
 * {@code /UTSRCA00001/UTDICA00001/UTCC00001}. A CHR is a two-letter country code, a mnemonic and
 * a five-digit sequence number.
 *
 * <p>The token holds a device key pair and the chain SRCA -> DICA -> device as card verifiable
 * certificates signed with ECDSA-SHA256. The SRCA and DICA belong to a stand-in manufacturer CA
 * shared by all tokens in the process: tokens with the same SRCA and DICA names get the same
 * SRCA and DICA keys and certificates. The token further holds a default key domain, further key
 * domains (none at start) and EC P-256 keys by alias, each living in one key domain.
 *
 * <p>All methods are safe to call from several threads.
 */
public class SmartCardHSMCardService {

	/** Algorithm of every signature in the device certificate chain. */
	private static final org.bouncycastle.asn1.ASN1ObjectIdentifier TA_ALGORITHM = EACObjectIdentifiers.id_TA_ECDSA_SHA_256;

	/** Cryptographic provider used for all key and signature operations, not registered globally. */
	private static final Provider BC = new BouncyCastleProvider();

	private static final SecureRandom random = new SecureRandom();

	/** The stand-in manufacturer CA: SRCA and DICA by their CHR path ("/SRCA" or "/SRCA/DICA"). */
	private static final Map<String, Authority> manufacturerCA = new HashMap<>();

	private final Logger logger = LoggerFactory.getLogger(SmartCardHSMCardService.class);

	private final String path;

	private final KeyPair deviceKeyPair;

	/** Encoded CVCs, root first: SRCA, DICA, device. */
	private final List<byte[]> deviceCertificateChain;

	private final byte[] defaultKeyDomainUID;

	private final SecretKey defaultKeyDomainKey;

	/** Further key domains, by hex UID. */
	private final Map<String, SecretKey> keyDomains = new LinkedHashMap<>();

	/** Keys by alias. */
	private final Map<String, KeyEntry> keys = new LinkedHashMap<>();

	/**
	 * A certification authority of the stand-in manufacturer: its key pair and certificate.
	 */
	private static final class Authority {
		final KeyPair keyPair;
		final byte[] certificate;

		Authority(KeyPair keyPair, byte[] certificate) {
			this.keyPair = keyPair;
			this.certificate = certificate;
		}
	}

	/**
	 * A key on the token and the UID of the key domain it lives in.
	 */
	private static final class KeyEntry {
		final KeyPair keyPair;
		final byte[] keyDomainUID;

		KeyEntry(KeyPair keyPair, byte[] keyDomainUID) {
			this.keyPair = keyPair;
			this.keyDomainUID = keyDomainUID;
		}
	}

	/**
	 * Creates a token with a fresh device key, a device certificate chain issued by the stand-in
	 * manufacturer CA and a fresh default key domain.
	 *
	 * @param path the token path {@code /SRCA/DICA/DEVICE}, three CHRs
	 * @throws IllegalArgumentException if the path is not three CHRs
	 * @throws IllegalStateException if a key or certificate cannot be made
	 */
	public SmartCardHSMCardService(String path) {
		String[] chrs = path.split("/", -1);
		if (chrs.length != 4 || !chrs[0].isEmpty()) {
			throw new IllegalArgumentException("Token path must be /SRCA/DICA/DEVICE: " + path);
		}
		CertificateHolderReference srcaCHR = parseCHR(chrs[1]);
		CertificateHolderReference dicaCHR = parseCHR(chrs[2]);
		CertificateHolderReference deviceCHR = parseCHR(chrs[3]);
		this.path = path;

		try {
			Authority srca;
			Authority dica;
			synchronized (manufacturerCA) {
				String srcaKey = "/" + chrs[1];
				srca = manufacturerCA.get(srcaKey);
				if (srca == null) {
					KeyPair kp = generateECKeyPair();
					byte[] cert = issue(srcaCHR, kp.getPrivate(), srcaCHR, kp.getPublic(), CertificateHolderAuthorization.CVCA, 20);
					srca = new Authority(kp, cert);
					manufacturerCA.put(srcaKey, srca);
					logger.info("Stand-in manufacturer CA: made SRCA {}", chrs[1]);
				}
				String dicaKey = srcaKey + "/" + chrs[2];
				dica = manufacturerCA.get(dicaKey);
				if (dica == null) {
					KeyPair kp = generateECKeyPair();
					byte[] cert = issue(srcaCHR, srca.keyPair.getPrivate(), dicaCHR, kp.getPublic(), CertificateHolderAuthorization.DV_DOMESTIC, 10);
					dica = new Authority(kp, cert);
					manufacturerCA.put(dicaKey, dica);
					logger.info("Stand-in manufacturer CA: made DICA {} under {}", chrs[2], chrs[1]);
				}
			}

			// In this stub the device private key lives in process memory and wrapKey exports the
			// private key encoding. On a real SmartCard-HSM, private keys stay on the device.
			this.deviceKeyPair = generateECKeyPair();
			byte[] deviceCert = issue(dicaCHR, dica.keyPair.getPrivate(), deviceCHR, deviceKeyPair.getPublic(), CertificateHolderAuthorization.IS, 5);
			List<byte[]> chain = new ArrayList<>(3);
			chain.add(srca.certificate);
			chain.add(dica.certificate);
			chain.add(deviceCert);
			this.deviceCertificateChain = chain;

			byte[] seed = new byte[32];
			random.nextBytes(seed);
			this.defaultKeyDomainUID = MessageDigest.getInstance("SHA-256").digest(seed);
			byte[] aes = new byte[32];
			random.nextBytes(aes);
			this.defaultKeyDomainKey = new SecretKeySpec(aes, "AES");
		} catch (GeneralSecurityException | org.bouncycastle.eac.EACException | org.bouncycastle.operator.OperatorCreationException e) {
			throw new IllegalStateException("Cannot make stand-in token " + path, e);
		}
		logger.info("Stand-in token {} made, default key domain {}", path, Hex.toHexString(defaultKeyDomainUID));
	}

	/**
	 * Parses a CHR: two-letter country code, mnemonic, five-digit sequence number.
	 */
	private static CertificateHolderReference parseCHR(String chr) {
		if (chr == null || chr.length() < 8 || chr.length() > 16 || !chr.substring(chr.length() - 5).matches("[0-9]{5}")) {
			throw new IllegalArgumentException("Not a CHR (country code, mnemonic, five-digit sequence): " + chr);
		}
		int seq = chr.length() - 5;
		return new CertificateHolderReference(chr.substring(0, 2), chr.substring(2, seq), chr.substring(seq));
	}

	private static KeyPair generateECKeyPair() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
		kpg.initialize(new ECGenParameterSpec("secp256r1"), random);
		return kpg.generateKeyPair();
	}

	/**
	 * Issues a CVC for a public key, signed with ECDSA-SHA256.
	 */
	private static byte[] issue(CertificateHolderReference issuer, PrivateKey issuerKey, CertificateHolderReference holder, PublicKey holderKey, int role, int years)
			throws org.bouncycastle.eac.EACException, org.bouncycastle.operator.OperatorCreationException {
		try {
			PublicKeyDataObject pk = new JcaPublicKeyConverter().setProvider(BC).getPublicKeyDataObject(TA_ALGORITHM, holderKey);
			CertificationAuthorityReference car = new CertificationAuthorityReference(issuer.getCountryCode(), issuer.getHolderMnemonic(), issuer.getSequenceNumber());
			CertificateHolderAuthorization chat = new CertificateHolderAuthorization(EACObjectIdentifiers.id_EAC_ePassport, role);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date from = cal.getTime();
			cal.add(Calendar.YEAR, years);
			Date to = cal.getTime();
			EACCertificateBuilder builder = new EACCertificateBuilder(car, pk, holder, chat, new PackedDate(from), new PackedDate(to));
			EACSigner signer = new JcaEACSignerBuilder().setProvider(BC).build(TA_ALGORITHM, issuerKey);
			EACCertificateHolder cert = builder.build(signer);
			return cert.toASN1Structure().getEncoded();
		} catch (java.io.IOException e) {
			throw new org.bouncycastle.eac.EACException("Cannot encode CVC for " + holder.getCountryCode() + holder.getHolderMnemonic() + holder.getSequenceNumber(), e);
		}
	}

	/**
	 * Returns the token's path {@code /SRCA/DICA/DEVICE}.
	 *
	 * @return the path
	 * @throws OpenCardException declared as callers expect it; the stand-in does not throw it
	 * @throws CertPathBuilderException declared as callers expect it; the stand-in does not throw it
	 */
	public String getId() throws OpenCardException, CertPathBuilderException {
		return path;
	}

	/**
	 * Returns the UID of the default key domain.
	 *
	 * @return a copy of the 32-byte UID
	 * @throws OpenCardException declared as callers expect it; the stand-in does not throw it
	 */
	public byte[] getDefaultKeyDomainUID() throws OpenCardException {
		return defaultKeyDomainUID.clone();
	}

	/**
	 * Returns the UIDs of the key domains besides the default one, in the order they were
	 * created.
	 *
	 * @return copies of the UIDs, empty if there are none
	 * @throws OpenCardException declared as callers expect it; the stand-in does not throw it
	 */
	public synchronized List<byte[]> getKeyDomains() throws OpenCardException {
		List<byte[]> list = new ArrayList<>(keyDomains.size());
		for (String uid : keyDomains.keySet()) {
			list.add(Hex.decode(uid));
		}
		return list;
	}

	/**
	 * Returns the device certificate chain.
	 *
	 * @return the encoded CVCs, root first: SRCA, DICA, device
	 * @throws OpenCardException declared as callers expect it; the stand-in does not throw it
	 */
	public List<byte[]> getDeviceCertificateChain() throws OpenCardException {
		List<byte[]> list = new ArrayList<>(deviceCertificateChain.size());
		for (byte[] cert : deviceCertificateChain) {
			list.add(cert.clone());
		}
		return list;
	}

	/**
	 * Generates an EC P-256 key pair in a key domain the token holds. An existing key with the
	 * same alias is replaced.
	 *
	 * @param alias the key's alias
	 * @param keyDomainUID the UID of the default or a further key domain
	 * @return the new public key
	 * @throws OpenCardException if the alias is missing, the token does not hold the key domain or
	 *         the key cannot be made
	 */
	public synchronized PublicKey generateKey(String alias, byte[] keyDomainUID) throws OpenCardException {
		if (alias == null || alias.isEmpty()) {
			throw new OpenCardException("Key alias missing");
		}
		if (keyDomainKey(keyDomainUID) == null) {
			throw new OpenCardException("Token " + path + " holds no key domain " + (keyDomainUID == null ? "null" : Hex.toHexString(keyDomainUID)));
		}
		KeyPair kp;
		try {
			kp = generateECKeyPair();
		} catch (GeneralSecurityException e) {
			OpenCardException oce = new OpenCardException("Key generation failed: " + e.getMessage());
			oce.initCause(e);
			throw oce;
		}
		KeyEntry old = keys.put(alias, new KeyEntry(kp, keyDomainUID.clone()));
		logger.info("Token {}: {} key {} in key domain {}", path, old == null ? "generated" : "replaced", alias, Hex.toHexString(keyDomainUID));
		return kp.getPublic();
	}

	/**
	 * Returns the public key of a key on the token.
	 *
	 * @param alias the key's alias
	 * @return the public key, or null if the token has no key of that alias
	 */
	public synchronized PublicKey getPublicKey(String alias) {
		KeyEntry entry = keys.get(alias);
		return entry == null ? null : entry.keyPair.getPublic();
	}

	/**
	 * Returns the AES key of the default or a further key domain of this token, or null if the
	 * token does not hold the key domain.
	 */
	private SecretKey keyDomainKey(byte[] uid) {
		return uid == null ? null : Arrays.equals(uid, defaultKeyDomainUID) ? defaultKeyDomainKey : keyDomains.get(Hex.toHexString(uid));
	}

	/**
	 * Certifies a key with the device key: a CVC for holder {@code chr}, issued by the device CHR.
	 *
	 * @param alias the key's alias
	 * @param chr the holder reference, a CHR
	 * @return the encoded CVC
	 * @throws OpenCardException if the token has no such key, the CHR is malformed or signing fails
	 */
	public synchronized byte[] certifyKey(String alias, String chr) throws OpenCardException {
		KeyEntry entry = keys.get(alias);
		if (entry == null) {
			throw new OpenCardException("Token " + path + " has no key " + alias);
		}
		try {
			return issue(parseCHR(path.substring(path.lastIndexOf('/') + 1)), deviceKeyPair.getPrivate(), parseCHR(chr), entry.keyPair.getPublic(), CertificateHolderAuthorization.IS, 5);
		} catch (IllegalArgumentException | org.bouncycastle.eac.EACException | org.bouncycastle.operator.OperatorCreationException e) {
			throw (OpenCardException) new OpenCardException("Cannot certify key " + alias + ": " + e.getMessage()).initCause(e);
		}
	}

	/**
	 * Returns the aliases of the keys on the token.
	 *
	 * @return the aliases in creation order
	 */
	public synchronized List<String> getAliases() {
		return new ArrayList<>(keys.keySet());
	}

	/**
	 * Issues a key domain membership for a member token: SEQUENCE { SEQUENCE { key domain UID,
	 * member device CHR, key domain key wrapped for the member device key }, ECDSA-SHA256
	 * signature by the signer key }.
	 *
	 * @param signerAlias the group signer key, living in the key domain
	 * @param keyDomainUID the key domain to share
	 * @param memberDeviceCertificate the member token's encoded device CVC
	 * @return the encoded membership
	 * @throws OpenCardException if the key domain, the signer key or the certificate is wrong
	 */
	public synchronized byte[] issueKeyDomainMembership(String signerAlias, byte[] keyDomainUID, byte[] memberDeviceCertificate) throws OpenCardException {
		SecretKey kdk = keyDomainKey(keyDomainUID);
		if (kdk == null) {
			throw new OpenCardException("Key domain not held by token");
		}
		KeyEntry signer = keys.get(signerAlias);
		if (signer == null || !Arrays.equals(signer.keyDomainUID, keyDomainUID)) {
			throw new OpenCardException("Token " + path + " has no key " + signerAlias + " in key domain " + Hex.toHexString(keyDomainUID));
		}
		try {
			EACCertificateHolder cert = new EACCertificateHolder(memberDeviceCertificate);
			CertificateHolderReference chr = cert.toASN1Structure().getHolderReference();
			PublicKey member = new JcaPublicKeyConverter().setProvider(BC).getKey(cert.getPublicKeyDataObject());
			byte[] tbs = new DERSequence(new ASN1Encodable[] { new DEROctetString(keyDomainUID), new DERUTF8String(chr.getCountryCode() + chr.getHolderMnemonic() + chr.getSequenceNumber()),
					new DEROctetString(wrap(member, null, kdk.getEncoded())) }).getEncoded();
			Signature sig = Signature.getInstance("SHA256withECDSA", BC);
			sig.initSign(signer.keyPair.getPrivate(), random);
			sig.update(tbs);
			return new DERSequence(new ASN1Encodable[] { ASN1Sequence.getInstance(tbs), new DEROctetString(sig.sign()) }).getEncoded();
		} catch (GeneralSecurityException | IOException | RuntimeException | org.bouncycastle.eac.EACException e) {
			throw (OpenCardException) new OpenCardException("Cannot issue key domain membership: " + e.getMessage()).initCause(e);
		}
	}

	/**
	 * Takes a key domain from a membership signed by the group signer and addressed to this
	 * token. A key domain already held is replaced.
	 *
	 * @param membership the encoded membership
	 * @param groupSignerKey the group signer's public key
	 * @throws OpenCardException if the membership is malformed, not signed by the group signer or
	 *         addressed to another token
	 */
	public synchronized void createKeyDomain(byte[] membership, PublicKey groupSignerKey) throws OpenCardException {
		boolean signed;
		String chr;
		byte[] uid;
		byte[] wrapped;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(membership);
			ASN1Sequence tbs = ASN1Sequence.getInstance(seq.getObjectAt(0));
			Signature sig = Signature.getInstance("SHA256withECDSA", BC);
			sig.initVerify(groupSignerKey);
			sig.update(tbs.getEncoded());
			signed = sig.verify(ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
			uid = ASN1OctetString.getInstance(tbs.getObjectAt(0)).getOctets();
			chr = DERUTF8String.getInstance(tbs.getObjectAt(1)).getString();
			wrapped = ASN1OctetString.getInstance(tbs.getObjectAt(2)).getOctets();
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw (OpenCardException) new OpenCardException("Malformed key domain membership: " + e.getMessage()).initCause(e);
		}
		if (!signed) {
			throw new OpenCardException("Key domain membership not signed by the group signer");
		}
		if (!path.endsWith("/" + chr)) {
			throw new OpenCardException("Key domain membership is for " + chr + ", not for token " + path);
		}
		byte[] key = unwrap(deviceKeyPair.getPrivate(), null, wrapped);
		keyDomains.put(Hex.toHexString(uid), new SecretKeySpec(key, "AES"));
		logger.info("Token {}: created key domain {}", path, Hex.toHexString(uid));
	}

	/**
	 * Deletes a further key domain.
	 *
	 * @param keyDomainUID the key domain's UID
	 * @throws OpenCardException if it is the default key domain or the token does not hold it
	 */
	public synchronized void deleteKeyDomain(byte[] keyDomainUID) throws OpenCardException {
		if (keyDomainUID == null || Arrays.equals(keyDomainUID, defaultKeyDomainUID)) {
			throw new OpenCardException("The default key domain cannot be deleted");
		}
		if (keyDomains.remove(Hex.toHexString(keyDomainUID)) == null) {
			throw new OpenCardException("Key domain not held by token");
		}
		logger.info("Token {}: deleted key domain {}", path, Hex.toHexString(keyDomainUID));
	}

	/**
	 * Exports a key pair wrapped for an EC public key, bound to a key domain the token holds.
	 *
	 * @param alias the key to export
	 * @param targetKey the EC public key to wrap for
	 * @param keyDomainUID the key domain whose key enters the key encryption key
	 * @return SEQUENCE { ephemeral public key, IV, ciphertext of SEQUENCE { PKCS#8, X.509 } }
	 * @throws OpenCardException if the key or key domain is unknown or wrapping fails
	 */
	public synchronized byte[] wrapKey(String alias, PublicKey targetKey, byte[] keyDomainUID) throws OpenCardException {
		KeyEntry entry = keys.get(alias);
		SecretKey kdk = keyDomainKey(keyDomainUID);
		if (entry == null || kdk == null) {
			throw new OpenCardException(entry == null ? "Token " + path + " has no key " + alias : "Key domain not held by token");
		}
		try {
			return wrap(targetKey, kdk, new DERSequence(new ASN1Encodable[] { new DEROctetString(entry.keyPair.getPrivate().getEncoded()), new DEROctetString(entry.keyPair.getPublic().getEncoded()) }).getEncoded());
		} catch (IOException e) {
			throw (OpenCardException) new OpenCardException("Cannot encode key " + alias).initCause(e);
		}
	}

	/**
	 * Unwraps a wrapped key pair with a key on this token and wraps it again for another key.
	 *
	 * @param unwrapAlias the key the pair was wrapped for
	 * @param wrapped the output of {@link #wrapKey}
	 * @param targetKey the EC public key to wrap for
	 * @param keyDomainUID the key domain of both wrappings
	 * @return the new wrapping
	 * @throws OpenCardException if the key or key domain is unknown or unwrapping fails
	 */
	public synchronized byte[] rewrapKey(String unwrapAlias, byte[] wrapped, PublicKey targetKey, byte[] keyDomainUID) throws OpenCardException {
		KeyEntry entry = keys.get(unwrapAlias);
		SecretKey kdk = keyDomainKey(keyDomainUID);
		if (entry == null || kdk == null) {
			throw new OpenCardException(entry == null ? "Token " + path + " has no key " + unwrapAlias : "Key domain not held by token");
		}
		return wrap(targetKey, kdk, unwrap(entry.keyPair.getPrivate(), kdk, wrapped));
	}

	/**
	 * Unwraps a wrapped key pair with a key on this token and stores it in the key domain.
	 *
	 * @param alias the alias to store the key under, replacing a key of that alias
	 * @param unwrapAlias the key the pair was wrapped for
	 * @param wrapped the output of {@link #wrapKey}
	 * @param keyDomainUID the key domain of the wrapping and of the imported key
	 * @throws OpenCardException if a key or the key domain is unknown or unwrapping fails
	 */
	public synchronized void importKey(String alias, String unwrapAlias, byte[] wrapped, byte[] keyDomainUID) throws OpenCardException {
		KeyEntry entry = keys.get(unwrapAlias);
		SecretKey kdk = keyDomainKey(keyDomainUID);
		if (alias == null || alias.isEmpty() || entry == null || kdk == null) {
			throw new OpenCardException(entry == null ? "Token " + path + " has no key " + unwrapAlias : kdk == null ? "Key domain not held by token" : "Key alias missing");
		}
		try {
			ASN1Sequence pair = ASN1Sequence.getInstance(unwrap(entry.keyPair.getPrivate(), kdk, wrapped));
			KeyFactory kf = KeyFactory.getInstance("EC", BC);
			KeyPair kp = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(ASN1OctetString.getInstance(pair.getObjectAt(1)).getOctets())),
					kf.generatePrivate(new PKCS8EncodedKeySpec(ASN1OctetString.getInstance(pair.getObjectAt(0)).getOctets())));
			keys.put(alias, new KeyEntry(kp, keyDomainUID.clone()));
			logger.info("Token {}: imported key {} in key domain {}", path, alias, Hex.toHexString(keyDomainUID));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw (OpenCardException) new OpenCardException("Cannot import key " + alias + ": " + e.getMessage()).initCause(e);
		}
	}

	/**
	 * Wraps data for an EC public key: ephemeral ECDH, KEK = SHA-256(secret || key domain key),
	 * AES-GCM. A null key domain key adds nothing.
	 *
	 * @return SEQUENCE { ephemeral public key, IV, ciphertext }
	 */
	private static byte[] wrap(PublicKey target, SecretKey kdk, byte[] plain) throws OpenCardException {
		try {
			KeyPair eph = generateECKeyPair();
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
			ka.init(eph.getPrivate());
			ka.doPhase(target, true);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(ka.generateSecret());
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md.digest(kdk == null ? new byte[0] : kdk.getEncoded()), "AES"), new GCMParameterSpec(128, iv));
			return new DERSequence(new ASN1Encodable[] { new DEROctetString(eph.getPublic().getEncoded()), new DEROctetString(iv), new DEROctetString(cipher.doFinal(plain)) }).getEncoded();
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw (OpenCardException) new OpenCardException("Wrap failed: " + e.getMessage()).initCause(e);
		}
	}

	/**
	 * Unwraps the output of {@link #wrap} with the private key it was wrapped for.
	 */
	private static byte[] unwrap(PrivateKey key, SecretKey kdk, byte[] wrapped) throws OpenCardException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(wrapped);
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
			ka.init(key);
			ka.doPhase(KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets())), true);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(ka.generateSecret());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md.digest(kdk == null ? new byte[0] : kdk.getEncoded()), "AES"), new GCMParameterSpec(128, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets()));
			return cipher.doFinal(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
		} catch (GeneralSecurityException | RuntimeException e) {
			throw (OpenCardException) new OpenCardException("Unwrap failed").initCause(e);
		}
	}
}
