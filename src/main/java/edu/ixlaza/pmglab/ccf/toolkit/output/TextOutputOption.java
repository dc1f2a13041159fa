/*
 * Configures a delimited text output and hands out its part writers. Fields, metadata and an
 * optional header formatter are gathered through chained setters. getWriters then builds a
 * TextWriter whose header routine prints the metadata lines before handing over to the chosen
 * formatter. Each record is checked against the inherited filters before it reaches a part.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.writer.IHeaderFormatter;
import edu.ixlaza.pmglab.io.text.writer.TextWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A delimited text output. The file starts with one "##key=value" line per meta item (keys
 * starting with "$" are internal and skipped), then the header line, then one line per record.
 * Records must hold the fields of this output, in order.
 */
public class TextOutputOption extends FilteredOutputOption<TextRecord, String, TextOutputOption> {
    /**
     * Kept even when null, in which case getFile also returns null.
     */
    final File file;
    final IndexableSet<String> fields = new LinkedSet<>();
    final CCFMeta meta = new CCFMeta();
    /**
     * Starts as IHeaderFormatter.DIRECTLY, and setHeaderFormatter ignores null, so this field is
     * never null.
     */
    IHeaderFormatter headerFormatter = IHeaderFormatter.DIRECTLY;

    public TextOutputOption(String output) {
        // A null String fails here in the File constructor; to write to standard output, pass a
        // null File instead.
        this(new File(output));
    }

    /**
     * @param output the output file; null writes to the standard output
     */
    public TextOutputOption(File output) {
        this.file = output;
    }

    public TextOutputOption setHeaderFormatter(IHeaderFormatter headerFormatter) {
        if (headerFormatter != null) {
            this.headerFormatter = headerFormatter;
        }

        return this;
    }

    public TextOutputOption addField(String field) {
        if (field != null) {
            fields.add(field);
        }

        return this;
    }

    public TextOutputOption addFields(Iterable<String> fields) {
        if (fields != null) {
            for (String field : fields) {
                addField(field);
            }
        }

        return this;
    }

    public TextOutputOption addMeta(Iterable<CCFMetaItem> meta) {
        // Items are appended to the existing metadata; dropDuplicateMeta can be called afterwards
        // to remove repeats.
        this.meta.adds(meta);
        return this;
    }

    public TextOutputOption dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    @Override
    public String getFile() {
        return file == null ? null : file.getPath();
    }

    @Override
    public IndexableSet<String> getAllFields() {
        return fields.asUnmodifiable();
    }

    @Override
    public ICCFMeta getMeta() {
        return meta.asUnmodifiable();
    }

    @Override
    public OutputConsumer<TextRecord> getWriters(int nParts) throws IOException {
        // Captured in a local, so the header uses the formatter set as of this call even if
        // setHeaderFormatter is called later; meta, by contrast, is read when the header is
        // actually written.
        IHeaderFormatter header = headerFormatter;
        // Columns come from an array of the fields taken at this call, in the set's order, so
        // fields added later do not reach this writer.
        TextWriter writers = TextWriter.setOutput(file)
                .addFields(fields.toArray(new String[0]))
                .setHeaderFormatter((keys, joiner, output) -> {
                    for (CCFMetaItem item : meta) {
                        // Keys beginning with "$" are skipped; every other item becomes "##"
                        // followed by its toString() and a newline, encoded as UTF-8.
                        if (!item.getKey().startsWith("$")) {
                            output.write((byte) '#');
                            output.write((byte) '#');
                            output.writeChar(item.toString(), StandardCharsets.UTF_8);
                            output.write((byte) '\n');
                        }
                    }

                    // The regular header line comes after all the metadata lines.
                    header.format(keys, joiner, output);
                })
                .instance(nParts);

        return new OutputConsumer<TextRecord>() {
            @Override
            public int write(int index, TextRecord input) throws IOException {
                // Null or filtered-out records are dropped and counted as 0 records written; each
                // accepted record counts as 1.
                if (!accepts(input)) {
                    return 0;
                }

                writers.write(index, input);
                return 1;
            }

            @Override
            public void finish(int index) throws IOException {
                writers.finish(index);
            }

            @Override
            public int numOfParts() {
                // Reports at least one part; for example, nParts 0 or -3 reports 1.
                return Math.max(1, nParts);
            }

            @Override
            public void close() throws IOException {
                writers.close();
            }
        };
    }
}
