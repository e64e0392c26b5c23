/* Stand-in for the SmartCard-HSM card service: a software token with real EC P-256 keys, key domains and a device certificate chain SRCA -> DICA -> device issued by a stand-in manufacturer CA. */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.OpenCardException;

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
		if (path == null) {
			throw new IllegalArgumentException("Token path missing");
		}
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
		if (!holdsKeyDomain(keyDomainUID)) {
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
	 * Tells whether the UID names the default or a further key domain of this token.
	 */
	private boolean holdsKeyDomain(byte[] uid) {
		if (uid == null) {
			return false;
		}
		return Arrays.equals(uid, defaultKeyDomainUID) || keyDomains.containsKey(Hex.toHexString(uid));
	}
}
