package edu.ixlaza.pmglab.ccf.type.stringbased;

import java.util.function.Function;

public class ClassBox extends StringBasedBox<Class<?>> {
    /**
     * Text is taken as a fully qualified class name, optionally preceded by the word "class " or
     * "interface ". Any Exception or Error surfaces as a
     * RuntimeException.
     */
    private final static Function<String, Class<?>> converter = (chars) -> {
        try {
            try {
                String name = chars.startsWith("class ") ? chars.substring(6)
                        : chars.startsWith("interface ") ? chars.substring(10) : chars;
                return Class.forName(name);
            } catch (Exception | Error e) {
                throw new RuntimeException(e);
            }
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    };

    public ClassBox() {
        super(converter);
    }

    @Override
    public ClassBox newInstance() {
        return new ClassBox();
    }
}
