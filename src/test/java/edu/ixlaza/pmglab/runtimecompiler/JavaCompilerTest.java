package edu.ixlaza.pmglab.runtimecompiler;

import edu.ixlaza.pmglab.bytecode.Bytes;

import org.junit.jupiter.api.Test;

import java.util.function.BiFunction;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class JavaCompilerTest {
    @Test
    void ruleOfTheCommandLineBecomesAFunctionOfItsNamedParameters() {
        // As a --seq-info rule: keyword=MQ rule=MQ.toFloat()>=20
        Function<Bytes, Boolean> filter = JavaCompiler.eval("MQ.toFloat()>=20",
                JavaCompiler.Param.of("MQ", Bytes.class), JavaCompiler.Param.of(Boolean.class));
        assertTrue(filter.apply(new Bytes("20.5")));
        assertFalse(filter.apply(new Bytes("3")));

        BiFunction<Bytes, Integer, Boolean> pair = JavaCompiler.eval("value.length() == length",
                JavaCompiler.Param.of("value", Bytes.class), JavaCompiler.Param.of("length", Integer.class),
                JavaCompiler.Param.of(Boolean.class));
        assertTrue(pair.apply(new Bytes("abc"), 3));

        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> JavaCompiler.eval("value.noSuchMethod()", JavaCompiler.Param.of("value", Bytes.class), Boolean.class));
        assertTrue(error.getMessage().contains("value.noSuchMethod()"));
    }
}
