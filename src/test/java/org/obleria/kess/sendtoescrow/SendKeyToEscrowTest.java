/*
 * Tests the SendKeyToEscrow process and provides enumerate, which ReceiveKeyFromEscrowTest also
 * calls to put a key into escrow. enumerate looks up the token's member holder under the group
 * signer, so it needs a token that has already joined. The main test expects exactly one
 * key_escrow row named after the new key. The rules test covers a token that joined without the
 * key domain, the clearing of aliases when the token changes, and a request on a trust center
 * token.
 */
package org.obleria.kess.sendtoescrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;

/**
 * A group member sends keys of its token to the escrow.
 */
public class SendKeyToEscrowTest {

	private static final String MEMBER = "/UTSRCA00001/UTDICA00001/UTCC00001";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Create a request for an escrow as Bob, save the token and enumerate its keys after making a
	 * key on it.
	 */
	public static long enumerate(long gs, long escrow, String token, String newKey) throws Exception {
		String sr = TestServer.create("Bob", "SendKeyToEscrow", 1, "{\"keyEscrowHolderId\":" + escrow + "}");
		long id = Long.parseLong(sr.substring(sr.lastIndexOf('/') + 1));
		long option = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolderId(1, gs, token));
		TestServer.act("Bob", sr, "action.save", "{\"tokenPath\":" + option + "}");
		// The card session is asked to make key newKey on the token and to enumerate its keys into
		// the request. The alias saved next is newKey.hashCode(), the int hash of a name such as
		// "ks1", so the selection is derived from the key name and not read from the view.
		TestServer.connect("kess", "token=" + token + "&newkey=" + newKey + "&sr=" + id + "&action=action.kess.enumerateKeys");
		TestServer.act("Bob", sr, "action.save", "{\"aliases\":[" + newKey.hashCode() + "]}");
		return id;
	}

	@Test
	public void sendKeyToEscrow() throws Exception {
		long gs = TestServer.createGroup("UTGRS8");
		long escrow = TestServer.createEscrow(gs, "UTEKS8");
		TestServer.member(gs, 3, 3, MEMBER);
		long sr = enumerate(gs, escrow, MEMBER, "ks1");
		assertTrue(TestServer.kess(MEMBER, sr, "action.kess.sendKeyToEscrow").startsWith("COMPLETED"));
		assertEquals(1, (int) PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM key_escrow k JOIN signer s ON s.id = k.signer_id WHERE k.name = 'ks1' AND s.holder_id = :escrow")
				.bind("escrow", escrow).mapTo(Integer.class).one()));
	}

	@Test
	public void rules() throws Exception {
		long gs = TestServer.createGroup("UTGRS9");
		long escrow = TestServer.createEscrow(gs, "UTEKS9");
		String joined = "/UTSRCA00001/UTDICA00001/UTCC00009";
		// A token row is inserted directly for subject 3, so it can join the group but never goes
		// through the card sessions that create the key domain on it.
		long token = PKIDMContext.getJDBI().withHandle(h -> h.createUpdate("INSERT INTO token (path, subject_id) VALUES (:path, 3)").bind("path", joined)
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
		TestServer.join(gs, 3, token);
		TestServer.member(gs, 3, 3, MEMBER);
		// a token without the group's key domain is refused
		long sr = enumerate(gs, escrow, joined, "ks2");
		assertTrue(TestServer.kess(joined, sr, "action.kess.sendKeyToEscrow").contains("Key domain not held by token"));
		// changing the token clears the aliases
		String path = "/api/sr/" + sr;
		long option = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolderId(1, gs, MEMBER));
		// Saving a different tokenPath on the same request must reset the aliases value to an
		// empty list.
		TestServer.act("Bob", path, "action.save", "{\"tokenPath\":" + option + "}");
		assertEquals(List.of(), TestServer.field(TestServer.api("Bob", "GET", path, null), "aliases").get("value"));
		// no actions for a user who may not edit: the token is the trust center's
		String other = TestServer.create("Bob", "SendKeyToEscrow", 1, "{\"keyEscrowHolderId\":" + escrow + ",\"tokenPath\":\"/UTSRCA00001/UTDICA00001/UTTC00002\"}");
		assertEquals(List.of(), TestServer.api("Bob", "GET", other, null).get("actions"));
	}
}
