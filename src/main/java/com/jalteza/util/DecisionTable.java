/*
 * Maps each combination of a fixed number of boolean conditions to an output object kept in an
 * array of 2^n slots. addRow and getOutput both turn the condition array into a slot index through
 * getOutputIndex, and a combination never added yields null.
 */
package com.jalteza.util;

/**
 * A generic decision table.
 *
 */
public class DecisionTable {
    private int numConditions;
    private Object[] rows;

    public DecisionTable(int numConditions) {
        this.numConditions = numConditions;
        rows = new Object[(int)Math.pow(2.0, numConditions)];
    }

    public void addRow(boolean[] conditions, Object output) {
        Verify.argument(conditions.length == numConditions,
            "Number of conditions must be equal to " + numConditions);

        int index = getOutputIndex(conditions);
        rows[index] = output;
    }

    public Object getOutput(boolean[] conditions) {
        Verify.argument(conditions.length == numConditions,
            "Number of conditions must be equal to " + numConditions);

        try {
            return rows[getOutputIndex(conditions)];
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Reads the conditions as a binary number, first element as most significant bit; for example
     * {true, false, true} builds "101", which gives index 5.
     */
    private int getOutputIndex(boolean[] conditions) {
        StringBuffer binaryString = new StringBuffer();
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i])
                binaryString.append('1');
            else
                binaryString.append('0');
        }
        return Integer.valueOf(binaryString.toString(), 2).intValue();
    }
}
