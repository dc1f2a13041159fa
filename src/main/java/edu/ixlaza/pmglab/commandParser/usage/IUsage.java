/*
 * Contract for rendering a command group's help text and a header; the one-argument formatGroup
 * passes showHidden as false.
 */
package edu.ixlaza.pmglab.commandParser.usage;

import edu.ixlaza.pmglab.commandParser.CommandGroup;

public interface IUsage {
    String formatGroup(CommandGroup commandGroup, boolean showHidden);

    default String formatGroup(CommandGroup commandGroup) {
        return formatGroup(commandGroup, false);
    }

    String formatHeader(String logo);
}
