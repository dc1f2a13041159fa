/*
 * Checks that values set from Java reach a Python interpreter with usable types: ints, strings
 * with quotes, jagged double arrays and a direct byte buffer that becomes an int8 numpy array.
 * Python results are read back as the Java types asked for. The test also checks that a Python
 * error surfaces as a JepException and that the same interpreter keeps working afterwards.
 */
package edu.ixlaza.pmglab.pyserve;

import jep.DirectNDArray;
import jep.JepException;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalPythonInterpreterTest {
    @Test
    void valuesGoToPythonAndComeBackAsTheTypesAskedFor() {
        try (GlobalPythonInterpreter python = new GlobalPythonInterpreter()) {
            python.setValue("n", 3);
            python.setValue("name", "a\"b");
            python.setValue("rows", new double[][]{{1.5, 2}, {3}});
            // Four bytes in a direct buffer, seen from Python as an int8 ndarray of size 4.
            ByteBuffer bytes = ByteBuffer.allocateDirect(4).put(new byte[]{1, -2, 3, 4});
            python.setValue("direct", new DirectNDArray<>(bytes));
            // folds gives [[0,1,2],[0]] for i = 0 and [[1,2],[1]] for i = 1; the scores entry sums
            // rows to 1.5 + 2 + 3 = 6.5.
            python.exec("import numpy as np\n"
                    + "folds = [[list(range(i, n)), [i]] for i in range(2)]\n"
                    + "scores = {name: float(sum(map(sum, rows))), 'size': direct.size}\n"
                    + "print('printed code goes to stderr')");
            assertEquals(true, python.getValue("isinstance(direct, np.ndarray) and direct.dtype == np.int8", Boolean.class));
            assertArrayEquals(new int[][][]{{{0, 1, 2}, {0}}, {{1, 2}, {1}}}, python.getValue("folds", int[][][].class));
            assertArrayEquals(new byte[]{1, -2, 3, 4}, python.execAndGet(null, "direct", byte[].class));
            // The Python int size comes back as Long 4 and the float as Double 6.5.
            assertEquals(Map.of("a\"b", 6.5, "size", 4L), python.getValue("scores", Map.class));
            assertEquals(1.5, python.getValue("rows[0][0]", Double.class));
            JepException error = assertThrows(JepException.class, () -> python.exec("undefined_name + 1"));
            assertTrue(error.getMessage().contains("NameError"), error.getMessage());
            // the interpreter goes on after an error
            assertEquals(4, python.getValue("n + 1", Integer.class));
        }
    }
}
