/*
 * Checks the server's HSM service as tokens are connected at /rt/hsm. A connected token must be
 * found both by its path and by its default key domain, and a holder must be imported for it. A
 * second connect must add no holder or certificate rows. A token whose chain does not end at a
 * loaded trust anchor must be neither registered nor imported.
 */
package org.obleria.pkihsmsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkicard.TrustStoreLoader;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Stand-in tokens connected at /rt/hsm of the started server.
 */
public class HSMServiceTest {

	private static final String PATH = "/UTSRCA00001/UTDICA00001/UTHSM00001";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void connectedTokenIsFoundAndImported() throws Exception {
		TestServer.connect("hsm", "token=" + PATH);
		HSMService hsm = PKIDMContext.getHSMService();
		SmartCardHSMProvider provider = hsm.getProvider(PATH);
		assertNotNull(provider);
		byte[] keyDomain = provider.getSmartCardHSMCardService().getDefaultKeyDomainUID();
		// getProvider with a key domain returns a collection of providers, and the token just
		// connected must be among them.
		assertTrue(hsm.getProvider(keyDomain).contains(provider));
		assertNotNull(PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.determineId(PATH, 1)));
	}

	@Test
	public void secondConnectImportsNothingTwice() throws Exception {
		String path = "/UTSRCA00001/UTDICA00002/UTHSM00002";
		TestServer.connect("hsm", "token=" + path);
		// The counts are taken after the first connect, so only the second connect is measured.
		int holders = count("holder");
		int certificates = count("certificate");
		TestServer.connect("hsm", "token=" + path);
		assertEquals(holders, count("holder"));
		assertEquals(certificates, count("certificate"));
	}

	@Test
	public void chainNotEndingInTrustAnchorIsRefused() throws Exception {
		Path tas = Files.createTempDirectory("tas");
		// Element 0 of this token's device certificate chain becomes srca.cvc, the only file in
		// the loaded trust store directory, before a token under /UTSRCA00002 is connected.
		Files.write(tas.resolve("srca.cvc"), new SmartCardHSMCardService(PATH).getDeviceCertificateChain().get(0));
		TrustStoreLoader.loadTrustStore(tas.toFile());
		String foreign = "/UTSRCA00002/UTDICA00001/UTHSM00003";
		TestServer.connect("hsm", "token=" + foreign);
		assertNull(PKIDMContext.getHSMService().getProvider(foreign));
		assertNull(PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.determineId(foreign, 1)));
	}

	private static int count(String table) {
		// Counts all rows of the named table through a fresh handle.
		return PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM " + table).mapTo(Integer.class).one());
	}
}
