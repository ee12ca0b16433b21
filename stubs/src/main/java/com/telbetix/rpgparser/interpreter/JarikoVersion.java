/* Stand-in for jariko's JarikoVersion, written from its callers in Jardis: the version of the stand-in's own build. */
package com.telbetix.rpgparser.interpreter;

public class JarikoVersion {

    private final String version;
    private final String branch;
    private final String revision;
    private final String buildtime;

    public JarikoVersion(String version, String branch, String revision, String buildtime) {
        this.version = version;
        this.branch = branch;
        this.revision = revision;
        this.buildtime = buildtime;
    }

    public String getVersion() {
        return version;
    }

    public String getBranch() {
        return branch;
    }

    public String getRevision() {
        return revision;
    }

    public String getBuildtime() {
        return buildtime;
    }
}
