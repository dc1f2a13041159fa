package edu.ixlaza.pmglab.ccf.type.stringbased;

import java.util.function.Function;

public class ClassBox extends StringBasedBox<Class<?>> {
    /**
     * Text is taken as a fully qualified class name. Any Exception or Error surfaces as a
     * RuntimeException.
     */
    private final static Function<String, Class<?>> converter = (chars) -> {
        try {
            try {
                return Class.forName(chars);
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
