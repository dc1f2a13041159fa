/*
 * Parses text into a File resolved to its canonical path, normalising relative paths at parse
 * time; any failure is rethrown as a RuntimeException.
 */
package edu.ixlaza.pmglab.ccf.type.stringbased;

import java.io.File;
import java.util.function.Function;

public class FileBox extends StringBasedBox<File> {
    private final static Function<String, File> converter = (chars) -> {
        try {
            return new File(chars).getCanonicalFile();
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    };

    public FileBox() {
        super(converter);
    }

    @Override
    public FileBox newInstance() {
        return new FileBox();
    }
}
