/*
 * Moves one key between two member tokens of a group through its escrow. The setup creates the
 * group and the escrow and makes both tokens members. It then uses SendKeyToEscrowTest.enumerate
 * to make key kr1 on the sender and send it. Bob opens a ReceiveKeyFromEscrow request and a card
 * session on the receiver makes an exchange key. Alice picks the escrowed key and runs rewrapKey,
 * and a second session on the receiver imports it. Both cards must then report the same public key
 * for kr1.
 */
package org.obleria.kess.receivefromescrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.kess.sendtoescrow.SendKeyToEscrowTest;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;

/**
 * A key sent to escrow from one member token is received on another.
 */
public class ReceiveKeyFromEscrowTest {

	private static final String SENDER = "/UTSRCA00001/UTDICA00001/UTCC00001";
	private static final String RECEIVER = "/UTSRCA00001/UTDICA00001/UTCC00002";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void receiveKeyOnAnotherMemberToken() throws Exception {
		long gs = TestServer.createGroup("UTGRR1");
		long escrow = TestServer.createEscrow(gs, "UTEKR1");
		TestServer.member(gs, 3, 3, SENDER);
		TestServer.member(gs, 3, 4, RECEIVER);
		TestServer.kess(SENDER, SendKeyToEscrowTest.enumerate(gs, escrow, SENDER, "kr1"), "action.kess.sendKeyToEscrow");

		String sr = TestServer.create("Bob", "ReceiveKeyFromEscrow", 1, "{\"keyEscrowHolderId\":" + escrow + "}");
		long id = Long.parseLong(sr.substring(sr.lastIndexOf('/') + 1));
		// The saved tokenPath value is the id of the receiver's member holder under the group, not
		// the token id.
		long option = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolderId(1, gs, RECEIVER));
		TestServer.act("Bob", sr, "action.save", "{\"tokenPath\":" + option + "}");
		assertTrue(TestServer.kess(RECEIVER, id, "action.kess.generateExchangeKey").startsWith("COMPLETED"));
		// rewrap is offered neither to a user without the CA role nor before keys are picked
		assertEquals(List.of(), TestServer.api("Bob", "GET", sr, null).get("actions"));
		assertEquals(List.of("action.save"), TestServer.api("Alice", "GET", sr, null).get("actions"));
		// Exactly one escrowed key is expected for this escrow holder, because one() fails on zero
		// rows or on several.
		long key = PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT k.id FROM key_escrow k JOIN signer s ON s.id = k.signer_id WHERE s.holder_id = :escrow")
				.bind("escrow", escrow).mapTo(Long.class).one());
		TestServer.act("Alice", sr, "action.save", "{\"keysInEscrow\":[" + key + "]}");
		assertEquals("COMPLETED", TestServer.act("Alice", sr, "action.kess.rewrapKey", "{}").get("state"));
		// another token presented for the import is refused
		assertEquals("FAILED: Wrong Token presented", TestServer.kess(SENDER, id, "action.kess.receiveKeyFromEscrow"));
		assertTrue(TestServer.kess(RECEIVER, id, "action.kess.receiveKeyFromEscrow").startsWith("COMPLETED"));
		assertEquals(PKIDMContext.getHSMService().getProvider(SENDER).getSmartCardHSMCardService().getPublicKey("kr1"),
				PKIDMContext.getHSMService().getProvider(RECEIVER).getSmartCardHSMCardService().getPublicKey("kr1"));
	}
}
