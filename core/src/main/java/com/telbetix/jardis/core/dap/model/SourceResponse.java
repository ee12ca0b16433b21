/*
 * Reply to source; the body, created in the constructor, holds the content as text.
 */
package com.telbetix.jardis.core.dap.model;

public class SourceResponse extends Response<SourceResponse.Body> {

    public SourceResponse() {
        super(new Body());
    }

    public static class Body {
        private String content;

        public void setContent(String content) {
            this.content = content;
        }
    }
}
