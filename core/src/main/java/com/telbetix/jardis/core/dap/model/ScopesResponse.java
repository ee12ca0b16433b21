/*
 * Reply to scopes. The body exists from construction, and its list starts empty until setScopes
 * replaces it.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class ScopesResponse extends Response<ScopesResponse.Body> {

    public ScopesResponse() {
        super(new Body());
    }

    public static class Body {
        private List<Scope> scopes = new ArrayList<>();

        public void setScopes(List<Scope> scopes) {
            this.scopes = scopes;
        }
    }
}
