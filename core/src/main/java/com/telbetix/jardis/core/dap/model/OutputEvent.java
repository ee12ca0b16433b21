/*
 * Output event carrying text for the client. Unlike StoppedEvent, its constructor sets no body, so
 * a caller must pass one with setBody.
 */
package com.telbetix.jardis.core.dap.model;

public class OutputEvent extends Event<OutputEvent.Body> {

    public OutputEvent() {
        super("output");
    }

    public static class Body {
        private Category category;
        private String output;
        private Group group;
        private Source source;
        /**
         * Integer wrappers let line and column stay null; set them together with source to point
         * at a location.
         */
        private Integer line;
        private Integer column;

        public void setCategory(Category category) {
            this.category = category;
        }

        public void setOutput(String output) {
            this.output = output;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public void setSource(Source source) {
            this.source = source;
        }

        public void setLine(Integer line) {
            this.line = line;
        }

        public void setColumn(Integer column) {
            this.column = column;
        }
    }
}
