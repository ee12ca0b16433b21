/*
 * A test program with no parameters. When executed, it displays a fixed greeting through the given
 * system interface and returns an empty value list, ignoring the supplied parameter map.
 */
package com.telbetix.jardis.jariko.test;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class DOPED implements Program {
    @Override
    public List<ProgramParam> params() {
        return Arrays.asList();
    }

    @Override
    public List<Value> execute(SystemInterface si, LinkedHashMap<String, Value> linkedHashMap) {
        si.display("Hi I am a DOPED program");
        return Arrays.asList();
    }
}
