/*
 * Exercises the JoinGroup process and the IssueKeyDomainMembership request that its submit
 * creates. The assertions tie token id 3 to MEMBER and token id 4 to UTCC00002, both for recipient
 * 3. The membership is completed through three card sessions in a fixed order. First comes
 * certificate on the member token, then issue on the trust center's token UTTC00001, then create
 * on the member. After that the group's key domain must be among the card's key domains.
 */
package org.obleria.kess.joingroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.GroupSigner;

/**
 * Tokens join a group and take its key domain.
 */
public class JoinGroupTest {

	private static final String MEMBER = "/UTSRCA00001/UTDICA00001/UTCC00001";

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void submitStoresMemberAndMembershipRequest() throws Exception {
		long gs = TestServer.createGroup("UTGRJ1");
		// join returns the id of the child request, found by parent_service_request_id, and not
		// the id of the JoinGroup request itself.
		long kdm = TestServer.join(gs, 3, 3);
		assertNotNull(PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolderId(1, gs, MEMBER)));
		ServiceRequestDTO dto = PKIDMContext.getJDBI().withExtension(ServiceRequestDAO.class, dao -> dao.getServiceRequest(kdm));
		assertEquals("IssueKeyDomainMembership", dto.getProcess());
		assertEquals(1L, dto.getAssignedToRole());
	}

	@Test
	public void issueKeyDomainMembershipThroughCardSessions() throws Exception {
		long gs = TestServer.createGroup("UTGRJ2");
		long kdm = TestServer.join(gs, 3, 4);
		String member = "/UTSRCA00001/UTDICA00001/UTCC00002";
		String signer = "/UTSRCA00001/UTDICA00001/UTTC00001";
		// Presenting MEMBER for a request that was joined with token 4 fails with this exact text,
		// so the request is bound to the one token it was saved with.
		assertEquals("FAILED: Wrong Token presented", TestServer.kess(MEMBER, kdm, "action.kess.kdm.certificate"));
		assertTrue(TestServer.kess(member, kdm, "action.kess.kdm.certificate").startsWith("COMPLETED"));
		assertTrue(TestServer.kess(signer, kdm, "action.kess.kdm.issue").startsWith("COMPLETED"));
		assertTrue(TestServer.kess(member, kdm, "action.kess.kdm.create").startsWith("COMPLETED"));
		TestServer.connect("hsm", "token=" + member);
		byte[] keyDomain = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> new GroupSigner(dao.getHolder(gs)).getKeyDomainUID());
		List<byte[]> keyDomains = PKIDMContext.getHSMService().getProvider(member).getSmartCardHSMCardService().getKeyDomains();
		assertTrue(keyDomains.stream().anyMatch(kd -> Arrays.equals(kd, keyDomain)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rules() throws Exception {
		long gs = TestServer.createGroup("UTGRJ3");
		long other = TestServer.createGroup("UTGRJ4");
		long kdm = TestServer.join(gs, 3, 3);
		TestServer.kess(MEMBER, kdm, "action.kess.kdm.certificate");
		TestServer.kess("/UTSRCA00001/UTDICA00001/UTTC00001", kdm, "action.kess.kdm.issue");
		// a membership checked with the key of another group signer is refused by the token
		PKIDMContext.getJDBI().useHandle(h -> h.createUpdate("UPDATE service_request SET content = REPLACE(content, :gs, :other) WHERE id = :id")
				.bind("gs", "\"groupSignerHolderId\":" + gs).bind("other", "\"groupSignerHolderId\":" + other).bind("id", kdm).execute());
		assertTrue(TestServer.kess(MEMBER, kdm, "action.kess.kdm.create").contains("not signed by the group signer"));

		// a token already in the group is offered action.update
		String sr = TestServer.create("Alice", "JoinGroup", 3, "{}");
		TestServer.act("Alice", sr, "action.save", "{\"selectGroup\":" + gs + ",\"selectToken\":3}");
		Map<String, Object> view = TestServer.api("Alice", "GET", sr, null);
		assertEquals(List.of("action.save", "action.update"), view.get("actions"));
	}
}
