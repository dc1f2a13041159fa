/*
 * Turns one GTB output file into nThreads part writers that all feed a single CCF writer, one part
 * per sub-writer of that inner writer. The constructor fixes the field layout first, then creates
 * the parts, then writes the format and subject meta, so the layout is set before any part exists.
 * Meta written through any part goes through this parent to the inner writer, so all parts share
 * one meta set. Parts cannot close themselves; only this class's close shuts the inner writer and
 * retires every part.
 */
package edu.ixlaza.pmglab.gbc;

import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFPartWriter;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.StringArray;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GTBPartWriter {
    final PartWriter[] writers;
    final CCFPartWriter innerWriter;
    boolean closed = false;
    final GTBFormat format;
    /**
     * Copied into a LinkedHashSet so the builder's iteration order is kept and duplicate names
     * collapse; that order is the one written into the subjects meta entry.
     */
    final Set<String> subjects;
    final Iterable<CCFFieldMeta> fields;

    GTBPartWriter(GTBWriter.Builder builder,
                  int nThreads) throws IOException {
        // copy the settings
        this.format = builder.getFormat();
        this.subjects = new LinkedHashSet<>(builder.getSubjects());
        this.writers = new PartWriter[nThreads];
        this.fields = builder.getFieldManager();

        // wrap the writer and link the settings
        CCFWriter.Builder writerBuilder = CCFWriter.Builder.of(builder.getOutputFile())
                .setFormat(this.format)
                .addFields(GTBFormat.COORDINATE_FIELDS)
                .addFields(this.subjects.size() > 0 ? GTBFormat.GENOTYPE_FIELDS : null)
                .addFields(this.fields);
        this.innerWriter = writerBuilder.build(nThreads);

        for (int i = 0; i < nThreads; i++) {
            // Part i wraps the inner writer's i-th sub-writer, so getWriter(i) is valid only for 0
            // <= i < nThreads.
            this.writers[i] = new PartWriter(this, this.innerWriter.getWriter(i));
        }

        // write the meta information
        this.innerWriter.writeMeta(format.toCCFMeta());

        // Subjects are stored as one comma-joined value, e.g. subjects s1 and s2 give s1,s2;
        // nothing is written when the set is empty.
        if (this.subjects.size() > 0) {
            this.innerWriter.writeMeta("$gtbformat.subjects", StringArray.wrap(subjects.toArray(new String[0])).join(","));
        }
    }

    public GTBWriter getWriter(int writerIndex) {
        return this.writers[writerIndex];
    }

    public GTBPartWriter writeMeta(String key, String value) throws IOException {
        this.innerWriter.writeMeta(key, value);

        return this;
    }

    public GTBPartWriter writeMeta(ByteCode key, ByteCode value) throws IOException {
        this.innerWriter.writeMeta(key, value);

        return this;
    }

    public GTBPartWriter writeMeta(CCFMeta meta) throws IOException {
        this.innerWriter.writeMeta(meta);

        return this;
    }

    /**
     * The only path that closes the inner writer and retires the parts: each is flagged closed,
     * its record cleared and its allele wrapper closed. Synchronized so two threads cannot run it
     * at once.
     */
    public synchronized void close() throws IOException {
        closed = true;

        this.innerWriter.close();

        for (PartWriter writer : this.writers) {
            writer.closed = true;
            writer.record.clear();
            writer.alleleWrapper.close();
        }
    }

    public File getOutputFile() {
        return this.innerWriter.getOutputFile();
    }

    public int numOfParts() {
        return this.writers.length;
    }

    /**
     * Per-thread writer whose meta writes and output file lookups go through the parent, so every
     * part adds to the same shared meta.
     */
    private static class PartWriter extends GTBWriter {
        final GTBPartWriter parentWriter;

        public PartWriter(final GTBPartWriter parent,
                          final CCFWriter writer) {
            super(parent, writer);
            this.parentWriter = parent;
        }

        @Override
        public GTBWriter writeMeta(String key, String value) throws IOException {
            this.parentWriter.writeMeta(key, value);

            return this;
        }

        @Override
        public GTBWriter writeMeta(ByteCode key, ByteCode value) throws IOException {
            this.parentWriter.writeMeta(key, value);

            return this;
        }

        @Override
        public GTBWriter writeMeta(CCFMeta meta) throws IOException {
            this.parentWriter.writeMeta(meta);

            return this;
        }

        @Override
        public File getOutputFile() {
            return this.parentWriter.getOutputFile();
        }

        /**
         * Does nothing; a part is closed only when the parent's close runs, which also sets its
         * closed flag.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
