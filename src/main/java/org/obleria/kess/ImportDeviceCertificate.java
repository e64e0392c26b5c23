/*
 * Lets a service request that has a token path look up the holder record behind that token through
 * the holder DAO, and say whether such a holder exists.
 */
package org.obleria.kess;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public interface ImportDeviceCertificate extends ServiceRequest {

    String getTokenPath();

    public default boolean hasDeviceCertificate() {
        if (getTokenPath() == null) {
            return false;
        }
        Long id = getDeviceCertificateHolderId();
        // A null, zero or negative id counts as no device certificate, and so does the null that a
        // failed lookup returns.
        return (id != null && id > 0);
    }

    
    public default Long getDeviceCertificateHolderId() {
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO holderDAO = handle.attach(HolderDAO.class);
            return holderDAO.determineId(getTokenPath(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
