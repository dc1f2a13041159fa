/*
 * Writes the records of one field group to its own file. Records are encoded into the current
 * block, which is compressed and written whenever the encoder reports it full and once more on
 * close, and each written block is recorded. close then appends the headers of all blocks after
 * the data and returns a PartInfo. PartInfo holds the group, the file path and the sizes of the
 * data and header sections, the same two sizes that decode reads before the block data.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.IOException;

class CCFFieldGroupWriter {
    final FileStream output;
    final FieldGroupEncoder encoder;
    final CCFFieldGroupBlocks fields;
    final FieldCompressor compressor;

    CCFFieldGroupWriter(File outputFile, CCFFieldGroupMeta fieldGroup, CCFWriter.Builder builder, FieldCompressor compressor) throws IOException {
        this.encoder = new FieldGroupEncoder(fieldGroup, builder.format.maxRecordNum, builder.format.maxBlockMemory);
        this.fields = new CCFFieldGroupBlocks(fieldGroup);
        this.output = new FileStream(outputFile, 4);
        this.compressor = compressor;
    }

    void write(IRecord record) throws IOException {
        encoder.encode(record);
        if (encoder.full()) {
            flush();
        }
    }

    void flush() throws IOException {
        CCFFieldGroupBlock block = encoder.flush(compressor, output);
        if (block != null) {
            fields.addBlock(block);
        }
    }

    PartInfo close() throws IOException {
        this.flush();
        this.encoder.close();
        int headerLength = 0;

        // output field group block headers
        try (VolumeByteStream footer = new VolumeByteStream(10 * fields.numOfBlocks())) {
            for (CCFFieldGroupBlock block : fields) {
                headerLength += block.encodeTo(footer);
            }
            output.write(footer);
        }
        output.close();
        // The data size is the file size minus the header bytes just written.
        return new PartInfo(fields.getFieldGroup(), new File(output.getFilePath()), output.size() - headerLength, headerLength);
    }

    static class PartInfo {
        final CCFFieldGroupMeta fieldGroup;
        final File dataFile;
        final long blockDataSize;
        final long blockAbstractInformationSize;

        public PartInfo(CCFFieldGroupMeta fieldGroup, File dataFile, long blockDataLength, long blockHeaderLength) {
            this.fieldGroup = fieldGroup;
            this.dataFile = dataFile;
            this.blockDataSize = blockDataLength;
            this.blockAbstractInformationSize = blockHeaderLength;
        }
    }
}
