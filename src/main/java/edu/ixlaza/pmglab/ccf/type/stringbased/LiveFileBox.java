/*
 * Parses text into a LiveFile through LiveFile.of and also accepts a File directly. A failure on
 * either path is rethrown as a RuntimeException.
 */
package edu.ixlaza.pmglab.ccf.type.stringbased;

import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.util.function.Function;

public class LiveFileBox extends StringBasedBox<LiveFile> {
    private final static Function<String, LiveFile> converter = (chars) -> {
        try {
            return LiveFile.of(chars);
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    };

    public LiveFileBox() {
        super(converter);
    }

    /**
     * A null File resets the box with init() instead of being passed to LiveFile.of.
     */
    public LiveFileBox set(File value) {
        if (value == null) {
            init();
            return this;
        }

        try {
            this.value = LiveFile.of(value);
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }

        return this;
    }

    @Override
    public LiveFileBox newInstance() {
        return new LiveFileBox();
    }
}
