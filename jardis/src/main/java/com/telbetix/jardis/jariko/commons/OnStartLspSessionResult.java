package com.telbetix.jardis.jariko.commons;

/**
 * The data is null until it is set, and it is stored as given.
 */
public class OnStartLspSessionResult {

    // what the server tells of the session, shown by the session info
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
