/* Stand-in for jariko's rpg_system functions, written from its callers in Jardis: where a copy's file is in a folder. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.io.File;

public final class Rpg_systemKt {

    private Rpg_systemKt() {
    }

    /**
     * @return folder/FILE/MEMBER.rpgle (FILE QILEGEN when the id has none) if it exists, else null
     */
    public static File toFile(CopyId copyId, File folder) {
        if (folder == null) {
            return null;
        }
        String file = copyId.getFile() == null ? "QILEGEN" : copyId.getFile();
        File copy = new File(new File(folder, file), copyId.getMember() + ".rpgle");
        return copy.isFile() ? copy : null;
    }
}
