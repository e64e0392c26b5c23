/*
 * Starts the OpenCard framework when the servlet context comes up and registers card service
 * factories for GlobalPlatform and SmartCard-HSM. It then hands the Jdbi instance from the "JDBI"
 * context attribute, which Launcher sets in configureContext, to PKIDMContext. Next it registers
 * the service request, subject and holder factories that KESS uses. Card setup failures are only
 * logged, so the registry setup below still runs. The PKIDMContext singleton is published under
 * ATTRIBUTE_PKIDM and removed again when the context is destroyed.
 */
package org.obleria.kess.jetty;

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
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KESSServletContextListener implements ServletContextListener {

	final Logger logger = LoggerFactory.getLogger(KESSServletContextListener.class);

	/**
	 * Context attribute name under which the shared PKIDMContext is published for other web
	 * components.
	 */
	final public static String ATTRIBUTE_PKIDM = "PKIDM";

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();

        try  {
        	System.setProperty("OpenCard.loaderClassName", ""); //$NON-NLS-1$

           	// The framework has to be started before the registry is fetched and factories are
           	// added to it.
           	SmartCard.start();
            CardServiceRegistry csr = CardServiceRegistry.getRegistry();

	        csr.add(new GlobalPlatformCardServiceFactory());
	        SmartCardHSMCardServiceFactory sccsf = new SmartCardHSMCardServiceFactory();
	        sccsf.setAcceptAny(true);
	        csr.add(sccsf);
		} catch (OpenCardPropertyLoadingException e) {
			// Each failure is logged and swallowed, so the server keeps starting without card
			// services instead of aborting.
			logger.error("Error loading Opencard properties", e); //$NON-NLS-1$
		} catch (CardServiceException e) {
			logger.error("Error creating card service", e); //$NON-NLS-1$
		} catch (CardTerminalException e) {
			logger.error("Error creating terminal service", e); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			logger.error("Terminal or service factory not found", e); //$NON-NLS-1$
		}

		// Use the Jdbi instance placed into the context by the launcher
		Jdbi jdbi = (Jdbi) ctx.getAttribute("JDBI"); //$NON-NLS-1$
		// This has to come before any service request or holder is loaded, because those open
		// database handles through PKIDMContext.getJDBI().
		PKIDMContext.setJDBI(jdbi);

		// Each factory is built from a request class, so the framework can create that request
		// type, such as JoinGroupServiceRequest, from stored data.
		ServiceRequestFactoryRegistry registry = PKIDMContext.getServiceRequestFactoryRegistry();
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(CreateGroupServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(JoinGroupServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(IssueKeyDomainMembershipServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(CreateEscrowKeyServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(SendKeyToEscrowServiceRequest.class));
		registry.addServiceRequestFactory(new ServiceRequestFactoryBase(ReceiveKeyFromEscrowServiceRequest.class));

		// These are the subject types the factory registry can build, for example the TrustCenter
		// lookups in JoinGroupForm.
		SubjectFactoryRegistry subjectFactory = PKIDMContext.getSubjectFactoryRegistry();
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(TrustCenter.class));
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(Person.class));
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(org.obleria.pkidm.subject.SystemSubject.class));

		HolderFactoryRegistry holderRegistry = PKIDMContext.getHolderFactoryRegistry();
		holderRegistry.addHolderFactory(new HolderFactoryBase(GroupSigner.class));

		// An instance-based factory: getType can return null because the factory is registered
		// under explicit type names below, and getByDTO wraps any DTO it is given as a
		// CVCertificateHolder.
		HolderFactory cvHolderFactory = new HolderFactory() {

			@Override
			public String getType() {
				// Not necessary for Factory instance based defintion
				return null;
			}

			@Override
			public Holder getByDTO(HolderDTO dto) {
				return new CVCertificateHolder(dto);
			}
		};

		// One factory instance serves both holder types, DICA and SRCA.
		holderRegistry.addHolderFactory("DICA", cvHolderFactory); //$NON-NLS-1$
		holderRegistry.addHolderFactory("SRCA", cvHolderFactory); //$NON-NLS-1$

		// The attribute is set last, so it appears only after every registry above has been
		// filled.
		ctx.setAttribute(ATTRIBUTE_PKIDM, PKIDMContext.getInstance());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();

		PKIDMContext pkidmctx = (PKIDMContext) ctx.getAttribute(ATTRIBUTE_PKIDM);
		// Removal only happens when initialization actually published the context.
		if (pkidmctx != null) {
			ctx.removeAttribute(ATTRIBUTE_PKIDM);
		}
	}

}
