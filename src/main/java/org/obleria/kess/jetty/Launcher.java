package org.obleria.kess.jetty;

import de.cardcontact.opencard.web.RemoteTerminalServlet;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.security.Security;
import java.util.EnumSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkiapi.EnforceTLSFilter;
import org.obleria.pkicard.ServiceRequestCardSessionFactory;
import org.obleria.pkicard.TrustStoreLoader;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.importer.HSMServiceImporter;
import org.obleria.pkihsmsrv.HSMService;
import org.obleria.server.jetty.BaseServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a web server providing the KESS server service
 */
public class Launcher extends BaseServer {

	private final Logger logger = LoggerFactory.getLogger(Launcher.class);

	/**
	 * Configure the trust anchor directory and load certificates if found
	 */
	private void configureTrustAnchors() {
		// Trust anchors are read from etc/tas under the user directory; if that path is absent or
		// is not a directory, startup continues without them.
		File file = new File(userDir + "/etc/tas"); //$NON-NLS-1$
		if (!file.exists() || !file.isDirectory()) {
			return;
		}

		TrustStoreLoader.loadTrustStore(file);
	}

	/**
	 * Callback to configure the servlet handler for the root context path
	 */
	@Override
	protected void configureContext(ServletContextHandler context) {
		// The listener runs during context initialization, after this method has stored the "JDBI"
		// attribute that it reads.
		context.addEventListener(new KESSServletContextListener());
		
		// Handler to serve static web content
		ServletHolder h = new ServletHolder(new DefaultServlet());
		context.addServlet(h, "/"); //$NON-NLS-1$

		// Handler to provide HSM services to clients
		HSMService hsmService = new HSMService();
		hsmService.setEventListener(new HSMServiceImporter("KESS")); //$NON-NLS-1$
		// Set on the global context so that other PKIDM code can reach the same HSM service that
		// the /rt/hsm servlet uses.
		PKIDMContext.setHSMService(hsmService);
		RemoteTerminalServlet rts = new RemoteTerminalServlet(hsmService);
		context.addServlet(new ServletHolder(rts), "/rt/hsm"); //$NON-NLS-1$

		// Handler to provide access to service request card commands
		ServiceRequestCardSessionFactory srcsf = new ServiceRequestCardSessionFactory();
		// Separate remote terminal endpoints exist: /rt/hsm for HSM access and /rt/kess for
		// service request card sessions.
		rts = new RemoteTerminalServlet(srcsf);
		context.addServlet(new ServletHolder(rts), "/rt/kess"); //$NON-NLS-1$

		// Handler for REST based API
		EnforceTLSFilter enforceTLSFilter  = new EnforceTLSFilter();
		String allowedclients = this.config.getProperty("server.allowedclients"); //$NON-NLS-1$
		if (allowedclients != null) {
			// Client distinguished names are separated by semicolons, and each element must parse
			// as an X500Principal or startup fails. An example is "CN=A;CN=B".
			String[] elements = allowedclients.split(";"); //$NON-NLS-1$
			for (String client : elements) {
				enforceTLSFilter.addAuthorizedClient(new X500Principal(client));
			}
		}
		context.addFilter(new FilterHolder(enforceTLSFilter), "/api/*", EnumSet.of(DispatcherType.REQUEST)); //$NON-NLS-1$
		ResourceConfig config = new ResourceConfig();
		config.packages("org.obleria.pkiapi"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*"); //$NON-NLS-1$

		configureTrustAnchors();

		Jdbi jdbi = configureDatabase();
		context.setAttribute("JDBI", jdbi); //$NON-NLS-1$
	}

	public static void main(String[] args) {
		// Position 1 gives Bouncy Castle priority over the JDK providers, while the SmartCard-HSM
		// provider is appended last.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		SmartCardHSMProvider provider = new SmartCardHSMProvider("SmartCardHSM", false); //$NON-NLS-1$
		Security.addProvider(provider);

		Launcher launcher = new Launcher();
		// The prefix is passed to BaseServer and used there during start-up.
		launcher.configPrefix = "KESS_"; //$NON-NLS-1$
		launcher.start(args);
	}

}
