/*
 * Servlet filter that lets a request through only if it came over a secure connection and the
 * first certificate of its client chain has a subject in the set of authorized principals. Every
 * other request gets a 403 and the chain is not continued. Subjects are registered at runtime
 * through addAuthorizedClient, and the set starts empty, so every request is refused until one is
 * added.
 */
package org.obleria.pkiapi;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets only HTTPS requests pass whose client certificate subject is an authorized client.
 */
public class EnforceTLSFilter implements Filter {

	/** The request attribute holding the client certificate chain */
	public static final String CERTIFICATE_ATTRIBUTE = "jakarta.servlet.request.X509Certificate";

	private final Logger logger = LoggerFactory.getLogger(EnforceTLSFilter.class);

	/**
	 * A copy-on-write set lets registration and the per-request lookup run on different threads
	 * without locking; lookups use X500Principal equality.
	 */
	private final Set<X500Principal> authorizedClients = new CopyOnWriteArraySet<>();

	public void addAuthorizedClient(X500Principal client) {
		authorizedClients.add(client);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Servlet containers put the client chain here with the leaf first; the attribute is
		// absent when no client certificate was presented.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute(CERTIFICATE_ATTRIBUTE);
		if (!request.isSecure() || certs == null || certs.length == 0
				|| !authorizedClients.contains(certs[0].getSubjectX500Principal())) {
			// The subject is logged whenever a certificate exists, so a request refused only for
			// not being secure is still logged by subject.
			logger.warn("Request refused: {}", (certs == null || certs.length == 0) ? "no client certificate" : certs[0].getSubjectX500Principal());
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Client not authorized");
			return;
		}
		chain.doFilter(request, response);
	}
}
