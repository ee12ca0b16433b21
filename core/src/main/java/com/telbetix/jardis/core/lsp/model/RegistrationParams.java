/*
 * Wraps the registrations sent together. The list is stored by reference, not copied.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class RegistrationParams {
    private List<Registration> registrations;

    public List<Registration> getRegistrations() {
        return registrations;
    }

    public void setRegistrations(List<Registration> registrations) {
        this.registrations = registrations;
    }
}
