/*
 * Prepares the PKI core when the servlet context starts and publishes it for the rest of the web
 * application. It starts the OpenCard framework with two card service factories, hands the Jdbi
 * instance stored by Launcher to PKIDMContext, and registers factories for six service request
 * types, three subject types and several holder types. The shared PKIDMContext instance is then
 * stored as a context attribute, and that attribute is removed again on shutdown.
 */
package org.obleria.pkicore.jetty;

import de.cardcontact.opencard.factory.GlobalPlatformCardServiceFactory;
import de.cardcontact.opencard.factory.SmartCardHSMCardServiceFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

import org.jdbi.v3.core.Jdbi;
import org.obleria.kess.createescrow.CreateEscrowKeyServiceRequest;
import org.obleria.kess.creategroup.CreateGroupServiceRequest;
import org.obleria.kess.issuekdm.IssueKeyDomainMembershipServiceRequest;
import org.obleria.kess.joingroup.JoinGroupServiceRequest;
import org.obleria.kess.receivefromescrow.ReceiveKeyFromEscrowServiceRequest;
import org.obleria.kess.sendtoescrow.SendKeyToEscrowServiceRequest;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.holder.Holder;
import org.obleria.pkidm.holder.HolderFactory;
import org.obleria.pkidm.holder.HolderFactoryBase;
import org.obleria.pkidm.holder.HolderFactoryRegistry;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.Person;
import org.obleria.pkidm.subject.SubjectFactoryBase;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkidm.subject.SystemSubject;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServletContextListener implements ServletContextListener {

	/**
	 * Logs card framework start-up failures, which are reported here but do not stop
	 * initialisation.
	 */
	final Logger logger = LoggerFactory.getLogger(CoreServletContextListener.class);

	/**
	 * Key under which the PKIDMContext instance is stored in contextInitialized and looked up
	 * again in contextDestroyed.
	 */
	public static final String ATTRIBUTE_PKIDM = "PKIDM";

	@Override
	public void contextInitialized(ServletContextEvent event) {

		ServletContext ctx = event.getServletContext();

		// Any of the four caught exceptions ends the card set-up early, but it is only logged, so
		// the database and factory registration below still run and the context still starts.
		try {
			System.setProperty("OpenCard.loaderClassName", "");
			// The registry is fetched only after start, and the two factories below are added to
			// it.
			SmartCard.start();
			
			CardServiceRegistry csr = CardServiceRegistry.getRegistry();
			csr.add(new GlobalPlatformCardServiceFactory());
			
			SmartCardHSMCardServiceFactory sccsf = new SmartCardHSMCardServiceFactory();
			sccsf.setAcceptAny(true);
			csr.add(sccsf);
			
		} catch (OpenCardPropertyLoadingException e) {
			logger.error("Error loading Opencard properties", e);
		} catch (CardServiceException e) {
			logger.error("Error creating card service", e);
		} catch (CardTerminalException e) {
			logger.error("Error creating terminal service", e);
		} catch (ClassNotFoundException e) {
			logger.error("Terminal or service factory not found", e);
		}

		// Reads the Jdbi that Launcher.configureContext stores under the same "JDBI" key; if the
		// attribute is absent, null is passed on to PKIDMContext.
		Jdbi jdbi = (Jdbi) ctx.getAttribute("JDBI");
		PKIDMContext.setJDBI(jdbi);
		
		// Each registration wraps one request class in the generic ServiceRequestFactoryBase, so
		// supporting another request type means adding one more line here.
		ServiceRequestFactoryRegistry registry = PKIDMContext.getServiceRequestFactoryRegistry();
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(CreateGroupServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(JoinGroupServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(IssueKeyDomainMembershipServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(CreateEscrowKeyServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(SendKeyToEscrowServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(ReceiveKeyFromEscrowServiceRequest.class));
		

		SubjectFactoryRegistry subjectFactory = PKIDMContext.getSubjectFactoryRegistry();
		
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(TrustCenter.class));
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(Person.class));
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(SystemSubject.class));

		HolderFactoryRegistry holderRegistry = PKIDMContext.getHolderFactoryRegistry();
		// GroupSigner is registered through the class-based base factory; the certificate holder
		// types below use an explicit key instead.
		holderRegistry.addHolderFactory(new HolderFactoryBase(GroupSigner.class));
		
		// This factory reports no type of its own, so it is registered under explicit keys below,
		// and every DTO it receives is wrapped in a new CVCertificateHolder.
		HolderFactory cvHolderFactory = new HolderFactory() {
			
			@Override
			public String getType() {
				return null;
			}
			
			@Override
			public Holder getByDTO(HolderDTO dto) {
				return new CVCertificateHolder(dto);
			}
		};
		
		// One factory instance serves both keys, so DICA and SRCA records are turned into the same
		// holder class.
		holderRegistry.addHolderFactory("DICA", cvHolderFactory);
		holderRegistry.addHolderFactory("SRCA", cvHolderFactory);

		
		// Published last, after all registries are filled.
		ctx.setAttribute(ATTRIBUTE_PKIDM, PKIDMContext.getInstance());

	}

	/**
	 * Shut down Servlet, remove the PKIDM context attribute
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();
		
		// The attribute is removed only when it is present.
		PKIDMContext pkidmctx = (PKIDMContext) ctx.getAttribute(ATTRIBUTE_PKIDM);
		if (pkidmctx != null) {
			ctx.removeAttribute(ATTRIBUTE_PKIDM);
		}

	}

}
