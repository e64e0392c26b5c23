/* Stand-in for the remote terminal protocol servlet: instead of a card reached over the network, POST ?token=PATH connects the software token PATH. */
package de.cardcontact.opencard.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a stand-in token and hands it to a session factory.
 *
 * <p>{@code POST ?token=PATH[&newkey=ALIAS][&...]} (query or form parameters): the token PATH
 * ({@code /SRCA/DICA/DEVICE}) is made on first use and kept for the server's life, shared by all
 * servlet instances. With {@code newkey}, a key of that alias is first generated in the token's
 * default key domain, standing in for the owner's own tools. The token's provider and all request
 * parameters (first values) then go to the factory, whose result is answered as text/plain with
 * 200. A missing or malformed token path answers 400, a {@link SecurityException} 403 and any other
 * exception 500, each with the message as text.
 */
public class RemoteTerminalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Stand-in tokens by path, for the server's life. */
	private static final Map<String, SmartCardHSMProvider> tokens = new ConcurrentHashMap<>();

	private final Logger logger = LoggerFactory.getLogger(RemoteTerminalServlet.class);

	private final transient SessionFactory factory;

	/**
	 * Handles a card session with a connected token.
	 */
	public interface SessionFactory {

		/**
		 * Works with a connected token.
		 *
		 * @param provider the provider wrapping the token's card service
		 * @param parameters the request parameters, first value of each
		 * @return the text to answer
		 * @throws Exception to refuse or fail the session; a SecurityException answers 403
		 */
		String handleCard(SmartCardHSMProvider provider, Map<String, String> parameters) throws Exception;
	}

	/**
	 * Creates the servlet.
	 *
	 * @param factory the factory that each connected token is handed to
	 */
	public RemoteTerminalServlet(SessionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Connects the token named by the {@code token} parameter and hands it to the factory.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws IOException if the answer cannot be written
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			String[] values = e.getValue();
			parameters.put(e.getKey(), values != null && values.length > 0 ? values[0] : null);
		}

		String path = parameters.get("token");
		logger.info("Remote terminal connection from {} to {} for token {}", request.getRemoteAddr(), request.getRequestURI(), path);
		if (path == null || path.isEmpty()) {
			answer(response, HttpServletResponse.SC_BAD_REQUEST, "Parameter token missing");
			return;
		}

		SmartCardHSMProvider provider;
		try {
			provider = tokens.computeIfAbsent(path, p -> new SmartCardHSMProvider(new SmartCardHSMCardService(p)));
		} catch (IllegalArgumentException e) {
			logger.warn("Token {} refused: {}", path, e.getMessage());
			answer(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}

		try {
			String alias = parameters.get("newkey");
			if (alias != null && !alias.isEmpty()) {
				SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
				service.generateKey(alias, service.getDefaultKeyDomainUID());
			}
			String result = factory.handleCard(provider, parameters);
			answer(response, HttpServletResponse.SC_OK, result == null ? "" : result);
		} catch (SecurityException e) {
			logger.warn("Session with token {} refused: {}", path, e.getMessage());
			answer(response, HttpServletResponse.SC_FORBIDDEN, String.valueOf(e.getMessage()));
		} catch (Exception e) {
			logger.error("Session with token " + path + " failed", e);
			answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}

	private void answer(HttpServletResponse response, int status, String text) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.getWriter().print(text);
	}
}
