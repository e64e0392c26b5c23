/*
 * Process-wide holder of shared services. All its members are static, so the Jdbi and HSM service
 * set once are seen by every caller, and getInstance returns a singleton with no state of its own.
 * Jdbi and the HSM service stay null until their setters run, so getJDBI must not be used before
 * setJDBI. The callers shown open a fresh handle through it in try-with-resources for each use.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.holder.HolderFactoryRegistry;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

/**
 * The context shared by all parts of the program: database, HSM service and the registries of
 * service request, subject and holder factories.
 */
public class PKIDMContext {

	private static final PKIDMContext instance = new PKIDMContext();

	private static Jdbi jdbi;
	private static HSMService hsmService;
	/**
	 * The registries are created when the class loads and, being final, are never replaced, so
	 * registrations on them last as long as the class.
	 */
	private static final ServiceRequestFactoryRegistry serviceRequestFactoryRegistry = new ServiceRequestFactoryRegistry();
	private static final SubjectFactoryRegistry subjectFactoryRegistry = new SubjectFactoryRegistry();
	private static final HolderFactoryRegistry holderFactoryRegistry = new HolderFactoryRegistry();

	public static PKIDMContext getInstance() {
		return instance;
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	/**
	 * Replaces the shared Jdbi for all later callers; handles already opened keep their own
	 * connection.
	 */
	public static void setJDBI(Jdbi jdbi) {
		PKIDMContext.jdbi = jdbi;
	}

	public static HSMService getHSMService() {
		return hsmService;
	}

	public static void setHSMService(HSMService hsmService) {
		PKIDMContext.hsmService = hsmService;
	}

	public static ServiceRequestFactoryRegistry getServiceRequestFactoryRegistry() {
		return serviceRequestFactoryRegistry;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return subjectFactoryRegistry;
	}

	public static HolderFactoryRegistry getHolderFactoryRegistry() {
		return holderFactoryRegistry;
	}
}
