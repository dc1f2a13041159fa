/*
 * Singleton converter for value-less parameters: it expects no values by default, ignores any it
 * is given, returns null, and reports void.class as its type.
 */
package edu.ixlaza.pmglab.commandParser.converter.basic;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;

public enum VoidConverter implements IConverter<Void> {
    INSTANCE;

    @Override
    public Void convert(String name, String... value) {
        return null;
    }

    @Override
    public Class<Void> getComponentType() {
        return void.class;
    }

    @Override
    public int getDefaultArity() {
        return 0;
    }
}
