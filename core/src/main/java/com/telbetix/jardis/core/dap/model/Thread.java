/*
 * One thread as listed in a threads reply, with a long id and a name.
 */
package com.telbetix.jardis.core.dap.model;

public class Thread {
    private long id;
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
