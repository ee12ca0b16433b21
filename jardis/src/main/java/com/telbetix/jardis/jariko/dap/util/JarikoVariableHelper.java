/*
 * Flattens an interpreter symbol table into debugger variables grouped by numeric reference.
 * Top-level entries go under the frame id, and each data structure or array gets its own reference
 * under which its fields or elements are listed. getVariables walks the table and hands composite
 * values to makeDsVariable and makeArrayVariable, which draw references from one supplier per
 * call, while addVariable creates every entry and files it in its group. References are cached per
 * symbol table, so repeated reads of the same table give the same ids. getIndicator separately
 * reads one numbered indicator from the interpreter.
 */
package com.telbetix.jardis.jariko.dap.util;

import com.telbetix.jardis.jariko.dap.model.JarikoVariable;
import com.telbetix.rpgparser.interpreter.ArrayType;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.ProjectedArrayValue;
import com.telbetix.rpgparser.interpreter.RecordFormatType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoVariableHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoVariableHelper.class);

    // the references given to the variables of each symbol table, so that a variable keeps its reference each time it is read
    private static final Map<ISymbolTable, List<Integer>> REFERENCES = Collections.synchronizedMap(new WeakHashMap<>());

    public static Map<Integer, List<JarikoVariable>> getVariables(ISymbolTable symbolTable,
                                                                  int frameId,
                                                                  Supplier<Integer> uniqueReferenceIdSupplier) {
        final Map<Integer, List<JarikoVariable>> variables = new HashMap<>();
        // The n-th reference requested in this call is the n-th id stored for this table, so while
        // getValues yields the same entries in the same order, each composite keeps the id it had
        // on the previous read.
        List<Integer> references = REFERENCES.computeIfAbsent(symbolTable, key -> new ArrayList<>());
        AtomicInteger referencesCount = new AtomicInteger();
        // A new id is drawn from uniqueReferenceIdSupplier only once this call has used every
        // stored id; with two stored ids, a third composite adds one and returns it.
        Supplier<Integer> referenceSupplier = () -> {
            if (referencesCount.get() == references.size()) {
                references.add(uniqueReferenceIdSupplier.get());
            }
            return references.get(referencesCount.getAndIncrement());
        };
        symbolTable
                .getValues()
                .forEach((dataDefinition, value) -> {
                    // The entry is added before its value is read, so if reading fails below it
                    // stays listed with an empty value.
                    JarikoVariable variable = addVariable(variables, frameId, dataDefinition.getName());
                    try {
                        if (value instanceof DataStructValue) {
                            // The structure's own reference is drawn here, before any array fields
                            // inside it draw theirs.
                            makeDsVariable(variable,
                                    variables,
                                    symbolTable,
                                    (DataDefinition) dataDefinition,
                                    (DataStructValue) value,
                                    referenceSupplier.get(),
                                    referenceSupplier);
                        } else if (value instanceof ArrayValue) {
                            makeArrayVariable(variable,
                                    variables,
                                    (ArrayValue) value,
                                    referenceSupplier);
                        } else {
                            variable.setJarikoType(dataDefinition.getType());
                            variable.setValue(value.render());
                        }
                    } catch (Throwable e) {
                        LOGGER.warn("Cannot get variable value of: {}", dataDefinition.getName(), e);
                    }
                });
        return variables;
    }

    public static JarikoVariable getIndicator(InterpreterCore interpreterCore,
                                              String indicatorName) {

        JarikoVariable variable = new JarikoVariable();
        variable.setValue("0");

        Integer indicator = null;
        // A name starting with "*" skips three characters, so "*IN05" yields 5; other names drop
        // parentheses and skip two, so "IN(05)" becomes "IN05" and also yields 5. A non-numeric
        // remainder makes Integer.valueOf throw NumberFormatException.
        if (indicatorName.startsWith("*")) {
            indicator = Integer.valueOf(indicatorName.substring(3));
        } else {
            if (indicatorName.contains("(")) {
                indicatorName = indicatorName.replace("(", "").replace(")", "");
            }
            indicator = Integer.valueOf(indicatorName.substring(2));
        }

        BooleanValue value = interpreterCore.getIndicators().get(indicator);
        // The returned name is the one without parentheses, and an indicator absent from the map
        // reads as "0".
        variable.setName(indicatorName);
        variable.setValue(value != null ? (value.getValue() ? "1" : "0") : "0");
        return variable;
    }

    /**
     * Lists each field under dataStructReference in the order getFields gives, then records the
     * field count on the structure entry.
     */
    private static void makeDsVariable(JarikoVariable variable,
                                       Map<Integer, List<JarikoVariable>> variables,
                                       ISymbolTable symbolTable,
                                       DataDefinition dataStructDefinition,
                                       DataStructValue dataStructValue,
                                       int dataStructReference,
                                       Supplier<Integer> uniqueReferenceIdSupplier) {

        variable.setVariablesReference(dataStructReference);

        AtomicInteger dsFieldsCount = new AtomicInteger();

        dataStructDefinition.getFields()
                .forEach(fieldDefinition -> {

                    if (fieldDefinition.getType() instanceof ArrayType) {

                        JarikoVariable subVariable = addVariable(variables, dataStructReference, fieldDefinition.getName());

                        // Array fields are read from the symbol table by field name, not from
                        // dataStructValue, and must be projected arrays; otherwise the cast throws
                        // and the caller's catch takes the whole variable.
                        makeArrayVariable(subVariable,
                                variables,
                                (ProjectedArrayValue) symbolTable.get(fieldDefinition.getName()),
                                uniqueReferenceIdSupplier);
                    } else {
                        JarikoVariable dsFieldVariable = addVariable(variables, dataStructReference, fieldDefinition.getName());
                        dsFieldVariable.setJarikoType(fieldDefinition.getType());

                        // Record-format fields keep the empty value set by addVariable.
                        if (! (fieldDefinition.getType() instanceof RecordFormatType)) {
                            dsFieldVariable.setValue(dataStructValue.get(fieldDefinition).render());
                        }
                    }
                    dsFieldsCount.incrementAndGet();
                });

        variable.setJarikoType(dataStructDefinition.getType());
        variable.setNamedVariables(dsFieldsCount.get());
    }

    /**
     * Draws a fresh reference for the array and lists its elements under it with one-based names;
     * three elements give children "(1)", "(2)", "(3)" and the array itself shows "(3)".
     */
    private static void makeArrayVariable(JarikoVariable variable,
                                          Map<Integer, List<JarikoVariable>> variables,
                                          ArrayValue arrayValue,
                                          Supplier<Integer> uniqueReferenceIdSupplier) {

        int parentReference = uniqueReferenceIdSupplier.get();
        variable.setVariablesReference(parentReference);

        AtomicInteger arrayValuesCount = new AtomicInteger();

        arrayValue
                .elements()
                .forEach(element -> {
                    int indexAsRpgle = arrayValuesCount.get() + 1;
                    JarikoVariable elementVariable = addVariable(variables, parentReference, "(" + indexAsRpgle + ")");
                    elementVariable.setValue(element.render());
                    arrayValuesCount.incrementAndGet();
                });

        // The array entry is typed by its element type, not by an array type.
        variable.setJarikoType(arrayValue.getElementType());
        variable.setValue("(" + arrayValuesCount.get() + ")");
        variable.setNamedVariables(arrayValuesCount.get());
    }

    /**
     * Every entry starts with an empty value; within a group, created on first use, entries keep
     * insertion order.
     */
    private static JarikoVariable addVariable(Map<Integer, List<JarikoVariable>> variables,
                                              int variablesGroupId,
                                              String name) {
        JarikoVariable variable = new JarikoVariable();
        variable.setName(name);
        variable.setValue("");
        variables.computeIfAbsent(variablesGroupId, key -> new ArrayList<>()).add(variable);
        return variable;
    }
}
