package org.obleria.pkidm.form;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Select field of key domains; an option's text is the key domain UID in upper-case hex and its
 * id the hash code of that text.
 */
public class KeyDomainSelectField extends SelectField {

    /**
     * Create a key domain select field.
     *
     * @param id the field id
     * @param label the label
     * @param editable true if the field can be changed
     */
    public KeyDomainSelectField(String id, String label, boolean editable) {
        super(id, label, editable, false);
    }

    /**
     * Create the option for a key domain.
     *
     * @param keyDomainUID the key domain UID
     * @param selectedKeyDomain the UID of the selected key domain, may be null
     * @return the option, selected if both UIDs are equal
     */
    protected SelectValue createKeyDomainSelectValue(byte[] keyDomainUID, byte[] selectedKeyDomain) {
        // Bytes 0x0A, 0xFF give the text 0AFF, whose hashCode becomes the option id.
        String hex = Hex.toHexString(keyDomainUID).toUpperCase();
        // A null selectedKeyDomain never equals a UID, so the option is then unselected.
        return new SelectValue(hex.hashCode(), hex, Arrays.equals(keyDomainUID, selectedKeyDomain));
    }
}
