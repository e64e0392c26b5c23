/*
 * Builds and starts the Jetty server of the PKI core. main installs the BouncyCastle and
 * SmartCard-HSM security providers and starts the server, while configureContext wires the servlet
 * context. It registers CoreServletContextListener, a default servlet, two remote terminal
 * servlets, and the Jersey REST API behind a TLS client filter, then loads trust anchors and
 * stores the database handle that the listener later reads. The single HSMService created there is
 * shared by PKIDMContext and the "/rt/hsm" servlet.
 */
package org.obleria.pkicore.jetty;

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

public class Launcher extends BaseServer {

	private final Logger logger = LoggerFactory.getLogger(Launcher.class);
	
	private void configureTrustAnchors() {
		
		// Trust anchors are optional: when "etc/tas" under userDir is missing or is not a
		// directory, nothing is loaded and no error is raised.
		File file = new File(userDir + "/etc/tas");
		if(!file.exists() || !file.isDirectory()) {
			return;
		}

		TrustStoreLoader.loadTrustStore(file);
	}
	
	@Override
	protected void configureContext(ServletContextHandler context) {
		
		context.addEventListener(new CoreServletContextListener());
		
		ServletHolder h = new ServletHolder(new DefaultServlet());
		context.addServlet(h, "/");

		HSMService hsmService = new HSMService();
		hsmService.setEventListener(new HSMServiceImporter("CORE"));
		PKIDMContext.setHSMService(hsmService);
		
		RemoteTerminalServlet rts = new RemoteTerminalServlet(hsmService);
		context.addServlet(new ServletHolder(rts), "/rt/hsm");
		
		ServiceRequestCardSessionFactory srcsf = new ServiceRequestCardSessionFactory();
		rts = new RemoteTerminalServlet(srcsf);
		context.addServlet(new ServletHolder(rts), "/rt/core");
		
		EnforceTLSFilter enforceTLSFilter = new EnforceTLSFilter();
		// The value is a semicolon-separated list of X.500 names, so "CN=a;CN=b" authorises two
		// client principals; a malformed entry makes the X500Principal constructor throw
		// IllegalArgumentException.
		String allowedclients = locateConfigItem("server.allowedclients");

		if(allowedclients!=null) {
			String[] elements = allowedclients.split(";");
			for (String client : elements) {
				enforceTLSFilter.addAuthorizedClient(new X500Principal(client));
			}
		}
		
		context.addFilter(new FilterHolder(enforceTLSFilter), "/api/*", EnumSet.of(DispatcherType.REQUEST));
		
		ResourceConfig config = new ResourceConfig();
		config.packages("org.obleria.pkiapi");
		
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");

		configureTrustAnchors();
		Jdbi jdbi = configureDatabase();
		// Stored under the key that CoreServletContextListener reads.
		context.setAttribute("JDBI", jdbi);
	}

	public static void main(String[] args) {
		// Position 1 gives BouncyCastle the highest preference, while the HSM provider is appended
		// at the end of the provider list.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		
		SmartCardHSMProvider p = new SmartCardHSMProvider("SmartCardHSM", false);
		Security.addProvider(p);

		Launcher launcher = new Launcher();
		launcher.configPrefix = "CORE_";
		launcher.start(args);
	}

}
