/*
 * Checks the /api/sr resource end to end over the client-certificate connection. One test creates
 * a JoinGroup request and checks its first section's field order. It then saves a group and a
 * token and reads both values back. The other test checks that plain HTTP, Eve's certificate and
 * Bob's CreateGroup request are each answered with 403, and that the refused create stores no row.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.TestServer;
import org.obleria.pkidm.PKIDMContext;

/**
 * The REST API through the started server.
 */
public class ServiceRequestResourceTest {

	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void createViewAndSaveJoinGroup() throws Exception {
		// A group signer holder is inserted directly with subject 1 and a label, so this test does
		// not depend on a created group.
		long gsId = PKIDMContext.getJDBI().withHandle(h -> h.createUpdate("INSERT INTO holder (name, type, certificate_type, subject_id, content) VALUES ('UTAPI1', 'GroupSigner', 1, 1, '{\"label\":\"API\"}')")
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
		Map<String, Object> sr = TestServer.api("Alice", "POST", "/api/sr", "{\"process\":\"JoinGroup\",\"recipientId\":3}");
		assertEquals(201, sr.get("status"));
		assertEquals(List.of("action.save"), sr.get("actions"));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) ((List<Map<String, Object>>) sr.get("sections")).get(0).get("fields");
		assertEquals("selectGroup", fields.get(0).get("id"));
		assertEquals("selectToken", fields.get(1).get("id"));

		String path = "/api/sr/" + sr.get("id");
		// The body nests the saved values under args, the same shape that TestServer.act builds.
		Map<String, Object> result = TestServer.api("Alice", "POST", path, "{\"action\":\"action.save\",\"args\":{\"selectGroup\":" + gsId + ",\"selectToken\":3}}");
		assertEquals("COMPLETED", result.get("state"));
		Map<String, Object> view = TestServer.api("Alice", "GET", path, null);
		assertEquals(2, view.get("lifeCycle"));
		fields = (List<Map<String, Object>>) ((List<Map<String, Object>>) view.get("sections")).get(0).get("fields");
		// Jackson parses a JSON number into a Map as Integer or Long depending on its size, so the
		// id is compared through Number.longValue. The value 3 fits an int and is compared
		// directly.
		assertEquals(gsId, ((Number) fields.get(0).get("value")).longValue());
		assertEquals(3, fields.get(1).get("value"));
	}

	@Test
	public void refusals() throws Exception {
		assertEquals(403, TestServer.api(null, "GET", "/api/sr/1", null).get("status"));
		assertEquals(403, TestServer.api("Eve", "GET", "/api/sr/1", null).get("status"));
		// Counting the rows before and after shows that the refused create wrote nothing.
		int before = PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM service_request").mapTo(Integer.class).one());
		Map<String, Object> answer = TestServer.api("Bob", "POST", "/api/sr", "{\"process\":\"CreateGroup\",\"recipientId\":1}");
		assertEquals(403, answer.get("status"));
		assertTrue(((String) answer.get("message")).contains("User is not authorized"));
		int after = PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM service_request").mapTo(Integer.class).one());
		assertEquals(before, after);
	}
}
