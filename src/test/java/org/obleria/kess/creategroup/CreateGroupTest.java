/*
 * Checks the CreateGroup process on token UTTC00001. A full run through TestServer.createGroup
 * must leave a GroupSigner holder under that token whose key domain equals the token's default key
 * domain. The rules test checks when the create action is offered and that a name already used
 * under the token is refused. The token is connected once before all tests, and createGroup
 * connects it again itself.
 */
package org.obleria.kess.creategroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.GroupSigner;

/**
 * A CA officer creates a group signer on a trust center's token.
 */
public class CreateGroupTest {

	private static final String TOKEN = "/UTSRCA00001/UTDICA00001/UTTC00001";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
		TestServer.connect("hsm", "token=" + TOKEN);
	}

	/**
	 * @return the path of a request with token 1 and its default key domain chosen
	 */
	private static String createWithKeyDomain() throws Exception {
		// tokenPath is saved in its own call before the keyDomain options are read from the view,
		// the same order that TestServer.createGroup uses.
		String sr = TestServer.create("Alice", "CreateGroup", 1, "{}");
		TestServer.act("Alice", sr, "action.save", "{\"tokenPath\":1}");
		TestServer.act("Alice", sr, "action.save", "{\"keyDomain\":" + TestServer.firstOption("Alice", sr, "keyDomain") + "}");
		return sr;
	}

	@Test
	public void createGroupSigner() throws Exception {
		TestServer.createGroup("UTGRT1");
		HolderDTO holder = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolder(dao.getHolderId(1, dao.determineId(TOKEN, 1), "UTGRT1")));
		GroupSigner gs = new GroupSigner(holder);
		assertEquals("GroupSigner", holder.getType());
		byte[] defaultKeyDomain = PKIDMContext.getHSMService().getProvider(TOKEN).getSmartCardHSMCardService().getDefaultKeyDomainUID();
		assertEquals(Hex.toHexString(defaultKeyDomain), Hex.toHexString(gs.getKeyDomainUID()));
		// The expected reference is the holder name UTGRT1 followed by 00001.
		assertEquals("UTGRT100001", gs.getCurrentCertificate().getCertificateHolderReference());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rules() throws Exception {
		String sr = createWithKeyDomain();
		// not offered before name and label are saved, nor to a user without the CA role
		List<String> actions = (List<String>) TestServer.api("Alice", "GET", sr, null).get("actions");
		assertFalse(actions.stream().anyMatch(a -> a.startsWith("action.kess.createGroupSigner")));
		TestServer.act("Alice", sr, "action.save", "{\"holderName\":\"UTGRT2\",\"label\":\"Test group\"}");
		actions = (List<String>) TestServer.api("Alice", "GET", sr, null).get("actions");
		assertTrue(actions.stream().anyMatch(a -> a.startsWith("action.kess.createGroupSigner")));
		// For the same request Bob gets an empty action list, while Alice is offered the create
		// action.
		assertEquals(List.of(), TestServer.api("Bob", "GET", sr, null).get("actions"));

		// a group name already used under the token is refused
		PKIDMContext.getJDBI().useExtension(HolderDAO.class, dao -> {
			HolderDTO holder = new HolderDTO();
			holder.setParentId(dao.determineId(TOKEN, 1));
			holder.setName("UTGRT3");
			holder.setCertificateType(1);
			dao.create(holder);
		});
		Map<String, Object> answer = TestServer.act("Alice", sr, "action.save", "{\"holderName\":\"UTGRT3\"}");
		// The refusal arrives as status 400, with the message keyed by the field id under fields.
		assertEquals(400, answer.get("status"));
		assertEquals("A group with that name does already exist", ((Map<String, Object>) answer.get("fields")).get("holderName"));
	}
}
