/*
 * Drives the CreateEscrowKey process through the started server's REST API and checks the result
 * in the database. The success test builds a group with TestServer.createGroup and makes token
 * UTTC00002 a member. It then saves the token path and the holder name and runs
 * action.kess.createEscrowKey. The new escrow holder must point at the group signer and carry its
 * key domain. The refusal test posts requests whose groupSignerHolderId names holders that are not
 * usable group signers, and one request posted by Bob.
 */
package org.obleria.kess.createescrow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.holder.escrow.KeyEscrowHolder;

/**
 * A CA officer creates the escrow key of a group on a member token.
 */
public class CreateEscrowKeyTest {

	private static final String TOKEN = "/UTSRCA00001/UTDICA00001/UTTC00002";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void createEscrowKeyOnMemberToken() throws Exception {
		long gs = TestServer.createGroup("UTGRE1");
		// firstOption reads index 0 of the tokenPath options in the request view, so it throws if
		// the view offers none.
		TestServer.member(gs, 1, 2, TOKEN);
		String sr = TestServer.create("Alice", "CreateEscrowKey", 1, "{\"groupSignerHolderId\":" + gs + "}");
		TestServer.act("Alice", sr, "action.save", "{\"tokenPath\":" + TestServer.firstOption("Alice", sr, "tokenPath") + "}");
		TestServer.act("Alice", sr, "action.save", "{\"holderName\":\"UTEKE1\"}");
		assertEquals("COMPLETED", TestServer.act("Alice", sr, "action.kess.createEscrowKey", "{}").get("state"));

		// The holder is looked up by its parent (the token's id from determineId) and its name, so
		// the lookup relies on UTEKE1 being unique under that token, which the second half of the
		// test asserts.
		HolderDTO holder = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolder(dao.getHolderId(1, dao.determineId(TOKEN, 1), "UTEKE1")));
		KeyEscrowHolder escrow = new KeyEscrowHolder(holder);
		assertEquals(gs, escrow.getContent().groupSignerHolderId);
		byte[] keyDomain = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> new GroupSigner(dao.getHolder(gs)).getKeyDomainUID());
		assertArrayEquals(keyDomain, escrow.getSigner().getKeyDomain());

		// a name already used under the token is refused
		String again = TestServer.create("Alice", "CreateEscrowKey", 1, "{\"groupSignerHolderId\":" + gs + "}");
		TestServer.act("Alice", again, "action.save", "{\"tokenPath\":" + TestServer.firstOption("Alice", again, "tokenPath") + "}");
		Map<String, Object> answer = TestServer.act("Alice", again, "action.save", "{\"holderName\":\"UTEKE1\"}");
		assertEquals(400, answer.get("status"));
		assertEquals("Am escrow with that name does already exist", ((Map<String, Object>) answer.get("fields")).get("holderName"));
	}

	@Test
	public void creationRefused() throws Exception {
		// A GroupSigner row is inserted directly with empty content and subject 3. This row, the
		// token's own holder and the /UTSRCA00001 holder are each expected to be refused as
		// groupSignerHolderId with the same 403 message.
		long gs = PKIDMContext.getJDBI().withHandle(h -> h.createUpdate("INSERT INTO holder (name, type, certificate_type, subject_id, content) VALUES ('UTGRE2', 'GroupSigner', 1, 3, '{}')")
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
		long group = TestServer.createGroup("UTGRE3");
		long device = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.determineId("/UTSRCA00001/UTDICA00001/UTTC00001", 1));
		long srca = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.determineId("/UTSRCA00001", 1));
		for (long id : new long[] { gs, device, srca }) {
			Map<String, Object> answer = TestServer.api("Alice", "POST", "/api/sr", "{\"process\":\"CreateEscrowKey\",\"recipientId\":1,\"content\":{\"groupSignerHolderId\":" + id + "}}");
			assertEquals(403, answer.get("status"));
			assertEquals("Invalid data", answer.get("message"));
		}
		// group is a signer made by the full CreateGroup flow, so this refusal comes from the user
		// Bob and not from the data.
		Map<String, Object> answer = TestServer.api("Bob", "POST", "/api/sr", "{\"process\":\"CreateEscrowKey\",\"recipientId\":1,\"content\":{\"groupSignerHolderId\":" + group + "}}");
		assertEquals("User is not authorized", answer.get("message"));
	}
}
