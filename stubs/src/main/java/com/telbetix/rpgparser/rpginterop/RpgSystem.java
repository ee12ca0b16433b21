/* Stand-in for jariko's RpgSystem, written from its callers in Jardis: the program finders that CALL and program loading go through. */
package com.telbetix.rpgparser.rpginterop;

import java.util.ArrayList;
import java.util.List;

public class RpgSystem {

    private volatile List<RpgProgramFinder> programFinders = new ArrayList<>();

    public void replaceProgramFinders(List<RpgProgramFinder> programFinders) {
        this.programFinders = new ArrayList<>(programFinders);
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return programFinders;
    }
}
