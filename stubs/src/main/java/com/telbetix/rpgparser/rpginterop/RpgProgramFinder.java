/* Stand-in for jariko's RpgProgramFinder, written from its callers in Jardis: finds the source text of a program or a copy. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.parsing.facade.CopyId;

public interface RpgProgramFinder {

    /**
     * @return the program's source text, or null
     */
    String findRpgProgram(String name);

    /**
     * @return the copy's source text, or null
     */
    String findCopy(CopyId copyId);
}
