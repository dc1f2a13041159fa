package edu.ixlaza.pmglab.commandParser.types;

/**
 * An extendable interface that define how to validate command string and map
 * the parsed result to target result value type
 */
public interface IValidator {

    /**
     * validate names and objects
     *
     * @param name The option name of the input value
     * @param value The raw input value of the specified option
     *
     * @return the validated attribute value
     */
    Object validate(String name, Object value);

    /**
     * retrieve the validated options
     *
     * @param name The option name of the input value
     *
     * @return the validated option attribute value
     */
    default Object get(String name) {
        // The default keeps nothing and always returns null; implementations that store validated
        // values override it.
        return null;
    }

    /**
     * get the base type of current command option.
     *
     * @return the base type of current command option
     */
    IType getBaseValueType();
}
