/* Stand-in for jariko's Program, written from its callers in Jardis: a program written in Java, run by CALL. */
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;
import java.util.List;

public interface Program {

    List<ProgramParam> params();

    List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params);
}
