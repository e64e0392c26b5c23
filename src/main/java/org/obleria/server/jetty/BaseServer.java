package org.obleria.server.jetty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Jetty launchers: reads the configuration, builds the server with an HTTP and an
 * optional HTTPS connector, lets the subclass fill the root context and opens the database.
 *
 * <p>Configuration, later sources overriding earlier ones: {@code etc/server.properties} under
 * {@link #userDir}; environment variables beginning with {@link #configPrefix}
 * ({@code KESS_SERVER_PORT} sets {@code server.port}); Java system properties named
 * {@code server.*} or {@code database.*}.
 */
public abstract class BaseServer {

	private final Logger logger = LoggerFactory.getLogger(BaseServer.class);

	/** Working directory; {@code etc/} and the default database file lie under it. */
	protected String userDir = System.getProperty("user.dir");

	/** Prefix of the environment variables read as configuration, e.g. {@code "KESS_"}. */
	public String configPrefix = "";

	/** The configuration, filled by {@link #loadConfig()}. */
	protected Properties config = new Properties();

	private Server server;
	private ServerConnector httpConnector;
	private ServerConnector tlsConnector;

	/**
	 * Fill the root context with servlets, filters and listeners.
	 *
	 * @param context the handler at "/"
	 */
	protected abstract void configureContext(ServletContextHandler context);

	/**
	 * @param key a configuration key such as {@code server.port}
	 * @return its value, or null; the same as {@code config.getProperty(key)}
	 */
	protected String locateConfigItem(String key) {
		return config.getProperty(key);
	}

	/**
	 * Load the configuration from the properties file, the environment and system properties.
	 *
	 * @throws IOException when the properties file can not be read
	 */
	protected void loadConfig() throws IOException {
		Properties p = new Properties();
		File file = new File(userDir, "etc/server.properties");
		if (file.isFile()) {
			try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			logger.info("Configuration read from {}", file);
		}
		// With an empty prefix every environment variable would match, so the environment is read
		// only when a prefix is set.
		if (!configPrefix.isEmpty()) {
			for (Map.Entry<String, String> e : System.getenv().entrySet()) {
				// The length check skips a variable named just the prefix, which would give an
				// empty key.
				if (e.getKey().startsWith(configPrefix) && e.getKey().length() > configPrefix.length()) {
					// With prefix "KESS_", KESS_SERVER_TLSPORT becomes server.tlsport. Every
					// underscore becomes a dot, so a key containing an underscore cannot be set
					// from the environment.
					String key = e.getKey().substring(configPrefix.length()).toLowerCase(Locale.ROOT).replace('_', '.');
					p.setProperty(key, e.getValue());
				}
			}
		}
		// System properties come last and override both the file and the environment. Only
		// server.* and database.* names are taken.
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("server.") || key.startsWith("database.")) {
				p.setProperty(key, System.getProperty(key));
			}
		}
		// The configuration is replaced only after every source was read. If reading the file
		// throws, the previous configuration stays.
		config = p;
	}

	/**
	 * Start the server and block until it stops (Ctrl-C).
	 * A failure to start is logged and thrown as IllegalStateException.
	 *
	 * @param args command line arguments (not used)
	 */
	public void start(String[] args) {
		try {
			startServer(args);
			// Blocks until the server stops.
			server.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; start then returns normally instead of throwing.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error("Server failed to start: {}", e.toString());
			// Stops first, so connectors already bound are released before the exception leaves.
			stop();
			throw new IllegalStateException("Server failed to start", e);
		}
	}

	/**
	 * Load the configuration, build and start the server without blocking.
	 *
	 * @param args command line arguments (not used)
	 * @throws Exception when the configuration, a connector or the context fails
	 */
	public void startServer(String[] args) throws Exception {
		loadConfig();
		server = new Server();
		// Registers a JVM shutdown hook, so Ctrl-C stops Jetty cleanly.
		server.setStopAtShutdown(true);

		HttpConfiguration httpConfig = new HttpConfiguration();
		httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
		// Port 0 binds a free port, and getLocalPort reports the one bound. A non-numeric value
		// throws NumberFormatException and the start fails.
		httpConnector.setPort(Integer.parseInt(config.getProperty("server.port", "8080").trim()));
		server.addConnector(httpConnector);

		String tlsPort = config.getProperty("server.tlsport");
		String keystore = config.getProperty("server.keystore");
		// HTTPS only when both the TLS port and the keystore are set. Either one alone is ignored.
		if (tlsPort != null && keystore != null) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(resolve(keystore));
			ssl.setKeyStorePassword(config.getProperty("server.keystorepass"));
			String truststore = config.getProperty("server.truststore");
			if (truststore != null) {
				ssl.setTrustStorePath(resolve(truststore));
				ssl.setTrustStorePassword(config.getProperty("server.truststorepass"));
				// Client certificates are requested, not required, so a client without one still
				// completes the TLS handshake.
				ssl.setWantClientAuth(true);
			}
			// A copy of the HTTP configuration, so the customizer below applies only to the TLS
			// connector.
			HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
			// false turns off the SNI host check, so a request whose host differs from the
			// certificate name is not rejected by this customizer.
			httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
			tlsConnector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
					new HttpConnectionFactory(httpsConfig));
			tlsConnector.setPort(Integer.parseInt(tlsPort.trim()));
			server.addConnector(tlsConnector);
		}

		ServletContextHandler context = new ServletContextHandler("/", ServletContextHandler.NO_SESSIONS);
		// The context is filled before it is set and started, so its servlets start together with
		// the server.
		configureContext(context);
		server.setHandler(context);
		server.start();

		logger.info("HTTP listening on port {}", getLocalPort());
		if (tlsConnector != null) {
			logger.info("HTTPS listening on port {}", getLocalTlsPort());
		}
	}

	/** Stop the server if it runs; errors are logged. */
	public void stop() {
		// Can be reached before startServer created a server, e.g. from start when loadConfig
		// threw.
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (Exception e) {
			logger.warn("Server failed to stop", e);
		}
	}

	/** @return the bound HTTP port, or -1 when not started */
	public int getLocalPort() {
		return httpConnector == null ? -1 : httpConnector.getLocalPort();
	}

	/** @return the bound HTTPS port, or -1 when there is no HTTPS connector */
	public int getLocalTlsPort() {
		return tlsConnector == null ? -1 : tlsConnector.getLocalPort();
	}

	/**
	 * Open the database at {@code database.url} (default an H2 file under userDir/data), install
	 * the SqlObject plugin and apply the classpath resource {@code /schema.sql}.
	 *
	 * @return the JDBI instance
	 */
	protected Jdbi configureDatabase() {
		// DB_CLOSE_DELAY=-1 keeps the H2 database open for the life of the JVM, even when no
		// connection is open.
		String url = config.getProperty("database.url",
				"jdbc:h2:file:" + new File(userDir, "data/security").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");
		Jdbi jdbi = Jdbi.create(url);
		jdbi.installPlugin(new SqlObjectPlugin());
		// The schema script runs on every call against a possibly existing database, so it has to
		// tolerate being run again.
		try (InputStream in = BaseServer.class.getResourceAsStream("/schema.sql")) {
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			jdbi.useHandle(h -> h.createScript(sql).execute());
		} catch (IOException e) {
			throw new IllegalStateException("Reading schema.sql failed", e);
		}
		// Only the part before the first ';' is logged: "jdbc:h2:mem:kess;DB_CLOSE_DELAY=-1" logs
		// "jdbc:h2:mem:kess".
		logger.info("Database {}", url.split(";")[0]);
		return jdbi;
	}

	/** Resolve a relative file name against {@link #userDir}. */
	private String resolve(String name) {
		File f = new File(name);
		// With userDir /opt/kess, "etc/server.p12" becomes /opt/kess/etc/server.p12. An absolute
		// name is kept as it is.
		return f.isAbsolute() ? f.getPath() : new File(userDir, name).getPath();
	}
}
