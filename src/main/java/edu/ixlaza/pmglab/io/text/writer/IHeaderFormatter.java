package edu.ixlaza.pmglab.io.text.writer;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;

/**
 * Writes the header line of a text file, the reverse of an
 * {@link edu.ixlaza.pmglab.io.text.reader.IHeaderParser}.
 */
public interface IHeaderFormatter {
    /**
     * The field names joined as a line.
     */
    IHeaderFormatter DIRECTLY = (fields, joiner, output) -> {
        // This uses the same joiner as the records and ends with a line break, like every record
        // line.
        joiner.join(fields, output);
        output.write((byte) '\n');
    };

    /**
     * No header line.
     */
    IHeaderFormatter NO_HEADER_LINE = (fields, joiner, output) -> {
    };

    /**
     * Writes the header line of fields to output.
     */
    void format(IndexableSet<String> fields, Joiner joiner, ByteStream output);
}
