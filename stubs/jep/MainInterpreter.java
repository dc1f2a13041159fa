package jep;

/**
 * Stand-in for jep's main interpreter: the python3 child of {@link SharedInterpreter} needs no
 * native library, so the path given here is not used.
 */
public final class MainInterpreter {
    private MainInterpreter() {
    }

    public static void setJepLibraryPath(String path) {
    }
}
