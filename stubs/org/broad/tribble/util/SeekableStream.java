/*
 * Stand-in for the seekable stream of the IGV bigWig/bigBed reader (org.broad.tribble.util), written
 * here because that library is not served by Maven Central. Only the members its callers use.
 */
package org.broad.tribble.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned; callers supply the reading methods.
 */
public abstract class SeekableStream extends InputStream {
    public abstract long length();

    public abstract void seek(long position) throws IOException;

    public abstract long position() throws IOException;

    public abstract boolean eof() throws IOException;
}
