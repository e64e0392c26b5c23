package org.obleria;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.obleria.kess.jetty.Launcher;
import org.obleria.pkidm.PKIDMContext;

/**
 * The KESS server of the tests, started once as its Launcher does, with HTTPS, client
 * certificates for Alice, Bob (allowed) and Eve (not allowed) and the sample data.
 */
public class TestServer {

	private static final char[] PASS = "changeit".toCharArray();
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Map<String, KeyStore> clients = new HashMap<>();
	private static Launcher launcher;
	private static KeyStore serverTrust;

	/**
	 * Synchronized and cached, so every test class can call start while the server and the static
	 * context start only once per JVM.
	 */
	public static synchronized Launcher start() throws Exception {
		if (launcher != null) {
			return launcher;
		}
		// Position 1 makes Bouncy Castle preferred over the JDK providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		Path dir = Files.createTempDirectory("kess");
		KeyStore server = keyStore("CN=localhost");
		// The test clients trust exactly this one self-signed server certificate.
		serverTrust = trustStore(server, "CN=localhost");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		// All three client certificates are trusted at the TLS level. server.allowedclients below
		// lists only the first two, so the third gets through TLS and is left to the server to
		// refuse.
		for (String user : new String[] { "Alice", "Bob", "Eve" }) {
			clients.put(user, keyStore("CN=" + user + ",O=UT"));
			trust.setCertificateEntry(user, clients.get(user).getCertificate("key"));
		}
		server.store(Files.newOutputStream(dir.resolve("server.p12")), PASS);
		trust.store(Files.newOutputStream(dir.resolve("trust.p12")), PASS);
		// Port 0 lets the OS pick free ports, and api reads the bound ports back. loadConfig lets
		// these system properties override both the file and the environment.
		System.setProperty("server.port", "0");
		System.setProperty("server.tlsport", "0");
		System.setProperty("server.keystore", dir.resolve("server.p12").toString());
		System.setProperty("server.keystorepass", "changeit");
		System.setProperty("server.truststore", dir.resolve("trust.p12").toString());
		System.setProperty("server.truststorepass", "changeit");
		System.setProperty("server.allowedclients", "CN=Alice,O=UT;CN=Bob,O=UT");
		// A named in-memory database kept open by DB_CLOSE_DELAY=-1, so the sample data survives
		// between connections.
		System.setProperty("database.url", "jdbc:h2:mem:kess;DB_CLOSE_DELAY=-1");
		launcher = new Launcher();
		// KESS_* environment variables are read as well, but the system properties set above still
		// win.
		launcher.configPrefix = "KESS_";
		launcher.startServer(new String[0]);
		// Loaded only after the server has started, through the JDBI of PKIDMContext, so the
		// sample data goes into the server's database.
		String sql = new String(TestServer.class.getResourceAsStream("/sample.sql").readAllBytes(), StandardCharsets.UTF_8);
		PKIDMContext.getJDBI().useHandle(h -> h.createScript(sql).execute());
		return launcher;
	}

	private static KeyStore keyStore(String dn) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		// A P-256 key with a self-signed certificate, serial 1, valid for one day (86400000 ms).
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		X500Principal name = new X500Principal(dn);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Alias "key": trustStore and start read the certificate back under this name.
		ks.setKeyEntry("key", kp.getPrivate(), PASS, new X509Certificate[] { cert });
		return ks;
	}

	private static KeyStore trustStore(KeyStore ks, String alias) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(alias, ks.getCertificate("key"));
		return trust;
	}

	/**
	 * Call the API as a user, or over plain HTTP when user is null.
	 *
	 * @return status and the answer parsed from JSON (or as "text")
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> api(String user, String method, String path, String json) throws Exception {
		// A new client on each call, because the SSL context depends on the user.
		HttpClient.Builder builder = HttpClient.newBuilder();
		String base = "http://localhost:" + launcher.getLocalPort();
		if (user != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(clients.get(user), PASS);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(serverTrust);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			builder.sslContext(ssl);
			base = "https://localhost:" + launcher.getLocalTlsPort();
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
		request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		HttpResponse<String> response = builder.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
		Map<String, Object> answer = new HashMap<>();
		try {
			// A body that is not a JSON object is kept under "text". status is put last, so it
			// overrides any "status" field in the body.
			answer.putAll(mapper.readValue(response.body(), Map.class));
		} catch (Exception e) {
			answer.put("text", response.body());
		}
		answer.put("status", response.statusCode());
		return answer;
	}

	/**
	 * Connect a stand-in token at /rt/...
	 *
	 * @return the answer text
	 */
	public static String connect(String endpoint, String query) throws Exception {
		// Always over plain HTTP; the /rt answer is plain text, so it is read from "text".
		return (String) api(null, "POST", "/rt/" + endpoint + "?" + query, null).get("text");
	}

	/**
	 * Create a service request as a user.
	 *
	 * @return the path of the new request under /api
	 */
	public static String create(String user, String process, long recipientId, String content) throws Exception {
		// process, recipientId and content are concatenated without escaping. content must itself
		// be JSON, e.g. "{}".
		Map<String, Object> sr = api(user, "POST", "/api/sr", "{\"process\":\"" + process + "\",\"recipientId\":" + recipientId + ",\"content\":" + content + "}");
		return "/api/sr/" + sr.get("id");
	}

	/**
	 * Post an action with form values as a user.
	 */
	public static Map<String, Object> act(String user, String path, String action, String args) throws Exception {
		return api(user, "POST", path, "{\"action\":\"" + action + "\",\"args\":" + args + "}");
	}

	/**
	 * @return the field of a request's view with that id, or null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> field(Map<String, Object> view, String id) {
		// The first field with the id wins, across all sections in order.
		for (Map<String, Object> section : (List<Map<String, Object>>) view.get("sections")) {
			for (Map<String, Object> field : (List<Map<String, Object>>) section.get("fields")) {
				if (id.equals(field.get("id"))) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Create a group signer on the trust center's token UTTC00001 as Alice.
	 *
	 * @return the id of the group signer holder
	 */
	public static long createGroup(String name) throws Exception {
		// Connected first, so the HSM service knows the token before its key domains are offered.
		connect("hsm", "token=/UTSRCA00001/UTDICA00001/UTTC00001");
		String sr = create("Alice", "CreateGroup", 1, "{}");
		// Saved in two steps, because the keyDomain options are read from the view only after
		// tokenPath 1 was saved.
		act("Alice", sr, "action.save", "{\"tokenPath\":1}");
		Object keyDomain = firstOption("Alice", sr, "keyDomain");
		act("Alice", sr, "action.save", "{\"keyDomain\":" + keyDomain + ",\"holderName\":\"" + name + "\",\"label\":\"" + name + "\"}");
		act("Alice", sr, "action.kess.createGroupSigner", "{}");
		// one() throws unless exactly one holder has this name, so every group name has to be
		// unique across all tests in the JVM.
		return PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT id FROM holder WHERE name = :name").bind("name", name).mapTo(Long.class).one());
	}

	/**
	 * Join a token of a recipient to a group as Alice and submit.
	 *
	 * @return the id of the IssueKeyDomainMembership request
	 */
	public static long join(long groupSignerHolderId, long recipientId, long tokenId) throws Exception {
		String sr = create("Alice", "JoinGroup", recipientId, "{}");
		act("Alice", sr, "action.save", "{\"selectGroup\":" + groupSignerHolderId + ",\"selectToken\":" + tokenId + "}");
		act("Alice", sr, "action.submit", "{}");
		// The submitted JoinGroup has exactly one child request. Its id is the last path segment:
		// "/api/sr/42" gives 42.
		return PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT id FROM service_request WHERE parent_service_request_id = :id")
				.bind("id", Long.valueOf(sr.substring(sr.lastIndexOf('/') + 1))).mapTo(Long.class).one());
	}

	/**
	 * Run a service request action with a token in a card session at /rt/kess.
	 */
	public static String kess(String token, long sr, String action) throws Exception {
		return connect("kess", "token=" + token + "&sr=" + sr + "&action=" + action);
	}

	/**
	 * Make a token a member of a group: join, import, issue and create the key domain, then
	 * connect it to the HSM service.
	 */
	public static void member(long groupSignerHolderId, long recipientId, long tokenId, String path) throws Exception {
		// The steps run on member, trust center, member, in that order. The final /rt/hsm
		// connection registers the member token again, after its key domain was created.
		long kdm = join(groupSignerHolderId, recipientId, tokenId);
		kess(path, kdm, "action.kess.kdm.certificate");
		kess("/UTSRCA00001/UTDICA00001/UTTC00001", kdm, "action.kess.kdm.issue");
		kess(path, kdm, "action.kess.kdm.create");
		connect("hsm", "token=" + path);
	}

	/**
	 * @return the id of the first option of a field of a request's view
	 */
	@SuppressWarnings("unchecked")
	public static Object firstOption(String user, String sr, String field) throws Exception {
		// Throws if the field has no options; the first option's id is returned as the JSON gave
		// it.
		return ((List<Map<String, Object>>) field(api(user, "GET", sr, null), field).get("options")).get(0).get("id");
	}

	/**
	 * Create the escrow key of a group on the trust center's member token UTTC00002.
	 *
	 * @return the id of the key escrow holder
	 */
	public static long createEscrow(long groupSignerHolderId, String name) throws Exception {
		// The escrow key goes on a member token, so token 2 of recipient 1 joins the group first.
		member(groupSignerHolderId, 1, 2, "/UTSRCA00001/UTDICA00001/UTTC00002");
		String sr = create("Alice", "CreateEscrowKey", 1, "{\"groupSignerHolderId\":" + groupSignerHolderId + "}");
		act("Alice", sr, "action.save", "{\"tokenPath\":" + firstOption("Alice", sr, "tokenPath") + "}");
		act("Alice", sr, "action.save", "{\"holderName\":\"" + name + "\"}");
		act("Alice", sr, "action.kess.createEscrowKey", "{}");
		return PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT id FROM holder WHERE name = :name").bind("name", name).mapTo(Long.class).one());
	}
}
