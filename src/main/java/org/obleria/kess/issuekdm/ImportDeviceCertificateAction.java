package org.obleria.kess.issuekdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.kess.ImportDeviceCertificate;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to import the <code>Device Certificates</code> from the token of the device.
 * After a successful import the life cycle of the service request is advanced.
 * <br/>
 *
 * see: {@link org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter}
 */
public class ImportDeviceCertificateAction extends ServiceRequestSmartCardHSMAction {
    final public static String ACTION = "action.kess.kdm.certificate";
    private final Logger logger = LoggerFactory.getLogger(ImportDeviceCertificateAction.class);

    private ImportDeviceCertificate sr;
    private String tokenPath;

    /**
     * Constructor
     *
     * @param serviceRequest
     */
    public ImportDeviceCertificateAction(ImportDeviceCertificate serviceRequest) {
        super(ACTION, serviceRequest);
        sr = serviceRequest;
    }

    /**
     * Check that a tokenPath exists and <code>DeviceCertificate</code> have not been imported yet.
     *
     * @return true if action can be executed
     */
    @Override
    public boolean preFlightCheck() {
        // Stores tokenPath so execute can compare it with the presented token.
        tokenPath = sr.getTokenPath();
        if (tokenPath == null) {
            return false;
        }
        // The import is done only once per request.
        if (sr.hasDeviceCertificate()) {
            return false;
        }
        return true;
    }

    @Override
    protected ServiceRequestStateContent postProcess() throws ServiceRequestActionException {
        sr.setStatusInfo("Device Certificate imported");
        // Life cycle 2 lets getActions offer the membership issue next.
        sr.setLifeCycle(2);
        return null;
    }

    /**
     * Extract the <code>Device Certificates</code> from the token and store
     * them into the database.
     *
     * @param provider for the token
     * @throws ServiceRequestActionException
     */
    @Override
    public void execute(SmartCardHSMProvider provider) {
        SCHSMTokenCertificateImporter importer;
        String id;

        try {
            // The check is repeated here because state may have changed since the action was
            // listed.
            if (!preFlightCheck()) {
                throw new ServiceRequestActionException("Precondition for service request not fulfilled");
            }
            id = provider.getSmartCardHSMCardService().getId();
            // Guards against importing from a token other than the one recorded in the request.
            if (!id.equals(tokenPath)) {
                throw new ServiceRequestActionException("Wrong Token presented");
            }
            importer = new SCHSMTokenCertificateImporter("KESS");
            importer.importDeviceChain(provider.getSmartCardHSMCardService());
            postProcess();
        } catch (Exception ex) {
            logger.error("Import of the device certificate failed", ex);
            // Every failure, including the two above, is logged and rethrown with the original as
            // cause.
            throw new ServiceRequestActionException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getKey() {
        return ACTION;
    }

    @Override
    public ServiceRequest getServiceRequest() {
        return sr;
    }
}
