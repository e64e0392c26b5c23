package org.obleria.kess.issuekdm;

import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.Section;

/**
 * Empty form for the service request. No more input from the user is needed.
 */
public class IssueKeyDomainMembershipForm extends Form {
    private IssueKeyDomainMembershipServiceRequest sr;


    /**
     * The form has no fields, so nothing is built here.
     */
    public IssueKeyDomainMembershipForm(IssueKeyDomainMembershipServiceRequest sr) {
        this.sr = sr;
    }

    /**
     * Build the fields of this form.
     */
    @Override
    public void buildForm() {
        // One section with only a legend; the form holds no input.
        Section section = new Section();
        section.id ="token";
        section.legend = "msg.kess.kdm";
        sections.add(section);
    }
}
