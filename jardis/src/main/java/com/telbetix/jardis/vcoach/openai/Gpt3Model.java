/*
 * Model choices for completion, each mapped to the identifier string returned by getId.
 */
package com.telbetix.jardis.vcoach.openai;

public enum Gpt3Model {
    CodeDaVinci002("code-davinci-002"),
    CodeCushman001("code-cushman-001");

    private final String id;

    Gpt3Model(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
