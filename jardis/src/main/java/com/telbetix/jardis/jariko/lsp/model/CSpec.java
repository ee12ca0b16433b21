package com.telbetix.jardis.jariko.lsp.model;

/**
 * Builds one C-spec line from fixed-width fields: a 6-character "C     " prefix, factor1 in 14
 * columns and opcode in 10, so factor2 always starts at the 31st character.
 */
public class CSpec {
    /**
     * General model class for C spec lines.
     * See following example for detailed information:
     *      C     factor1   OPCODE    factor2
     *                      (+) (-)
     */

    /** Class attributes */
    private final String factor1;
    private final String opcode;
    private final String factor2;

    // Class constants
    private static final int FACTOR1_LENGTH = 14;
    private static final int OPCODE_LENGTH = 10;
    private static final int FACTOR2_LENGTH = 44;

    /**
     * Constructor of the class.
     * @param factor1
     * @param opcode
     * @param factor2
     */
    public CSpec (String factor1, String opcode, String factor2) {
        this.factor1 = factor1;
        this.opcode  = opcode;
        this.factor2 = factor2;
    }

    // Getters
    public String getFactor1() { return this.factor1; }
    public String getOpcode() { return this.opcode; }
    public String getFactor2() { return this.factor2; }

    /**
     * Get a String which represents this line as it would be written in
     * a C-spec block.
     * @return String representing the line.
     */
    public String format() {
        // Example: factor1 "A", opcode "EVAL" and factor2 "X=1" give "C     A" plus 13 spaces,
        // then "EVAL" plus 6 spaces, then "X=1".
        StringBuilder sb = new StringBuilder();
        sb.append("C     ");
        sb.append(CSpec.formatFactor1(this.getFactor1()))
                .append(CSpec.formatOpcode(this.getOpcode()))
                .append(CSpec.formatFactor2(this.getFactor2()));
        return sb.toString();
    }

    /**
     * Get a String of the given attribute of an <code>CSpec</code> which is formatted
     * according to the expected length; a null parameter is treated as empty.
     * @param factor1
     * @return String of the given factor1.
     */
    private static String formatFactor1(String factor1) {
        factor1 = (factor1 != null) ? factor1: "";
        // Cut first, because a width-only format pads but never shortens; an overlong factor1
        // would push every later column right.
        if (factor1.length() > CSpec.FACTOR1_LENGTH)
            factor1 = factor1.substring(0, CSpec.FACTOR1_LENGTH);
        return String.format("%1$-" + CSpec.FACTOR1_LENGTH + "s", factor1);
    }
    /**
     * Same rule as factor1, with a width of 10: null becomes empty, longer text is cut, shorter
     * text is padded on the right.
     */
    private static String formatOpcode(String opcode) {
        opcode = (opcode != null) ? opcode: "";
        if (opcode.length() > CSpec.OPCODE_LENGTH)
            opcode = opcode.substring(0, CSpec.OPCODE_LENGTH);
        return String.format("%1$-" + CSpec.OPCODE_LENGTH + "s", opcode);
    }
    /**
     * Factor2 is the last field, so it is neither cut nor padded; only null is turned into empty.
     */
    private static String formatFactor2(String factor2) {
        factor2 = (factor2 != null) ? factor2: "";
        return factor2;
    }

    /**
     * toString method of <code>CSpec</code> class.
     * @return String.
     */
    @Override
    public String toString() {
        return "CSpec{" +
                "factor1=" + factor1 +
                ", opcode=" + opcode +
                ", factor2=" + factor2 +
                '}';
    }
}
