package edu.ixlaza.pmglab.pyserve;

import jep.JepException;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class GlobalPythonInterpreterTest {
    private static boolean jepLoads() {
        try {
            System.loadLibrary("jep");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Test
    void withoutJepAScriptFailsInsteadOfWaitingForever() {
        assumeFalse(jepLoads(), "jep is installed");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(JepException.class, () -> {
            try (GlobalPythonInterpreter python = new GlobalPythonInterpreter()) {
                python.exec("x = 1");
            }
        }));
    }
}
