package jep;

/**
 * Stand-in for jep's interpreter interface, with the members the project calls; {@link SharedInterpreter}
 * implements it over a python3 child process.
 */
public interface Interpreter extends AutoCloseable {
    /**
     * No throws clause, unlike jep's interface, because JepException is unchecked here.
     */
    void exec(String code);

    boolean eval(String code);

    void set(String name, Object value);

    <T> T getValue(String expression, Class<T> type);

    @Override
    void close();
}
