/*
 * Converts command-line text into an InputType constant by delegating to EnumConverter with that
 * enum class.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.EnumConverter;
import edu.ixlaza.pmglab.kgga.io.InputType;

public class OutputTypeConverter extends EnumConverter<InputType> {
    public OutputTypeConverter() {
        super(InputType.class);

    }
}
