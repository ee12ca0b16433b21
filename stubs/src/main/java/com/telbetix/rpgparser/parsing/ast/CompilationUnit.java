/* Stand-in for jariko's CompilationUnit, written from its callers in Jardis: a parsed program, or one of its procedures. */
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a unit's name, data definitions, main body, subroutines, nested procedures, source and two
 * copy block sets, and finds subroutines and procedures by name ignoring case, giving null when
 * none matches.
 */
public class CompilationUnit {

    private final String procedureName;
    private final List<DataDefinition> dataDefinitions = new ArrayList<>();
    private final MainBody main = new MainBody();
    private final List<Subroutine> subroutines = new ArrayList<>();
    private final List<CompilationUnit> procedures = new ArrayList<>();
    private CopyBlocks copyBlocks;
    private String source;
    // always kept, for running: copyBlocks only holds them with debugging information
    private transient CopyBlocks allCopyBlocks;

    public CompilationUnit(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public List<DataDefinition> getDataDefinitions() {
        return dataDefinitions;
    }

    public MainBody getMain() {
        return main;
    }

    public List<Subroutine> getSubroutines() {
        return subroutines;
    }

    public List<CompilationUnit> getProcedures() {
        return procedures;
    }

    public CopyBlocks getCopyBlocks() {
        return copyBlocks;
    }

    public void setCopyBlocks(CopyBlocks copyBlocks) {
        this.copyBlocks = copyBlocks;
    }

    public CopyBlocks getAllCopyBlocks() {
        return allCopyBlocks;
    }

    public void setAllCopyBlocks(CopyBlocks allCopyBlocks) {
        this.allCopyBlocks = allCopyBlocks;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Subroutine getSubroutine(String name) {
        return subroutines.stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public CompilationUnit getProcedure(String name) {
        return procedures.stream().filter(p -> p.getProcedureName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
