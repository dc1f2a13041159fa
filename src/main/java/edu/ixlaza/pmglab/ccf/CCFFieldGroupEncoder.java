/*
 * Buffers one field group's records and writes them as compressed blocks. write runs each field's
 * FieldEncoder and tracks encoded size and record count. flush compresses every field's encoder
 * into the channel in field order. It then appends a CCFLiteHeader with the block's start offset,
 * record count and compressed length to the shared block list.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.header.CCFLiteHeader;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;

import java.io.IOException;

class CCFFieldGroupEncoder {
    final List<CCFLiteHeader> blocks;
    final Compressor compressor;
    final ChannelWriterStream channel;

    final FieldGroupMeta group;
    final List<FieldEncoder> encoders;

    int currentRecordCount = 0;
    int currentMemoryUsage = 0;

    CCFFieldGroupEncoder(FieldGroupMeta fields, Compressor compressor, ChannelWriterStream channel, List<CCFLiteHeader> blocks) {
        this.compressor = compressor;
        this.channel = channel;
        this.blocks = blocks;

        this.group = fields;
        this.encoders = new List<>(fields.numOfFields());

        for (FieldMeta f : fields) {
            encoders.add(new FieldEncoder(f));
        }
    }

    void write(IRecord record) throws IOException {
        for (FieldEncoder encoder : encoders) {
            currentMemoryUsage += encoder.encode(record);
        }
        currentRecordCount++;
        // A block is flushed at once when the encoded size reaches the max memory. At the max
        // record count it is flushed only if it also holds the min flush memory; otherwise it
        // grows until that memory is reached or it holds 262144 (1 << 18) records.
        if (currentMemoryUsage >= RuntimeProperty.DEFAULT_MAX_MEMORY_PER_BLOCK) {
            flush();
        } else if (currentRecordCount >= RuntimeProperty.DEFAULT_MAX_RECORDS_PER_BLOCK) {
            if (currentMemoryUsage >= RuntimeProperty.DEFAULT_MIN_MEMORY_TO_FLUSH || currentRecordCount >= 1 << 18) {
                flush();
            }
        }
    }

    void flush() throws IOException {
        // An empty block is never written, so close right after a flush, or with no writes, adds
        // no header.
        if (this.currentRecordCount == 0) {
            return;
        }

        int length = 0;
        // The offset is read before compressing, so the header points at the block's first byte.
        long pointer = this.channel.tell();

        for (FieldEncoder encoder : encoders) {
            length += compressor.compress(encoder.encoder, channel);
        }

        blocks.add(new CCFLiteHeader(pointer, this.currentRecordCount, length));


        this.currentMemoryUsage = 0;
        this.currentRecordCount = 0;

        this.channel.flush();
    }

    void close() throws IOException {
        // flush data
        flush();

        for (FieldEncoder encoder : encoders) {
            encoder.close();
        }
    }

    /**
     * Pairs a field with one reusable box and that box's encoder; encode copies the field's value
     * from the record into the box and returns the size the encoder reports.
     */
    static class FieldEncoder {
        final FieldMeta field;
        final Box<?, ?> box;
        final Encoder encoder;

        public FieldEncoder(FieldMeta field) {
            this.field = field;
            this.box = field.type().newBox();
            this.encoder = box.getEncoder();
        }

        public void close() {
            encoder.close();
            box.init();
        }

        public int encode(IRecord record) {
            record.setToBox(field, box);
            return encoder.encode(box);
        }
    }
}
