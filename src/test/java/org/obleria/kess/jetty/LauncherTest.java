/*
 * Starts the shared test server and checks that each listed process, subject type and holder type
 * has a factory in the PKIDMContext registries. Each assertion passes the name as its message, so
 * a failure shows which one is missing.
 */
package org.obleria.kess.jetty;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidm.PKIDMContext;

/**
 * Starts the KESS server as its Launcher does and checks what its context listener registered.
 */
public class LauncherTest {

	@Test
	public void startRegistersProcessesSubjectsAndHolders() throws Exception {
		TestServer.start();
		for (String process : new String[] { "CreateGroup", "JoinGroup", "IssueKeyDomainMembership", "CreateEscrowKey", "SendKeyToEscrow", "ReceiveKeyFromEscrow" }) {
			assertNotNull(PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequestFactory(process), process);
		}
		for (String type : new String[] { "TrustCenter", "Person", "System" }) {
			assertNotNull(PKIDMContext.getSubjectFactoryRegistry().getSubjectFactory(type), type);
		}
		for (String type : new String[] { "GroupSigner", "DICA", "SRCA" }) {
			assertNotNull(PKIDMContext.getHolderFactoryRegistry().getHolderFactory(type), type);
		}
	}
}
