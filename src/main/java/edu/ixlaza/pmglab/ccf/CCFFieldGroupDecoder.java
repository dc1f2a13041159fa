/*
 * Serves one field group's records while keeping a single decoded block in memory. read maps a
 * global record index to its block and calls fill to decompress that block into one object pool
 * per selected field. It then copies each field's box at the record's offset into the target
 * record. Reads within the loaded block decompress nothing.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.header.CCFHeader;
import edu.ixlaza.pmglab.ccf.header.CCFHeaders;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;

class CCFFieldGroupDecoder {
    final CCFHeaders blocks;
    final FieldGroupMeta selected;
    final Decompressor decompressor;
    /**
     * One pool of boxes per selected field, refilled by the decompressor on each block change and
     * indexed by offset within the block.
     */
    final THashMap<FieldMeta, LinkedObjectPool<?>> activeFieldData;
    CCFHeader activeBlock = CCFHeader.FAKE_BLOCK;
    int activeBlockIndex = -1;

    CCFFieldGroupDecoder(CCFHeaders blocks, FieldGroupMeta selected, Decompressor decompressor) {
        this.blocks = blocks;
        this.selected = selected;
        this.decompressor = decompressor;
        this.activeFieldData = new THashMap<>();

        for (FieldMeta f : this.selected) {
            this.activeFieldData.put(f, new LinkedObjectPool<>(() -> f.type().newBox()));
        }
    }

    void read(long recordIndex, IRecord record) {
        if (!activeBlock.contains(recordIndex)) {
            final int recordBlockIndex;
            // The search starts from the block after the active one when the record lies beyond
            // it, and otherwise from the one before, keeping forward and backward scans near the
            // current block.
            if (activeBlock.getMaxRecordIndex() < recordIndex) {
                recordBlockIndex = blocks.getBlockIndexByRecordIndex(recordIndex, activeBlockIndex + 1);
            } else {
                recordBlockIndex = blocks.getBlockIndexByRecordIndex(recordIndex, activeBlockIndex - 1);
            }

            fill(recordBlockIndex);
        }

        // Offset within the block: a block starting at record 1000 puts record 1003 at pool slot
        // 3.
        final int relativeIndex = (int) (recordIndex - activeBlock.getMinRecordIndex());

        for (FieldMeta f : selected) {
            final int index = record.indexOf(f);

            // indexOf gives -1 for a field the record does not hold, and that field is skipped.
            if (index != -1) {
                final LinkedObjectPool<?> values = activeFieldData.get(f);

                if (values == null) {
                    continue;
                }

                Box<?, ?> box = (Box<?, ?>) values.fastGet(relativeIndex);

                record.setFromBox(index, box);
            }
        }
    }

    boolean fill(int blockIndex) {
        try {
            if (activeBlockIndex == blockIndex) {
                return true;
            }

            this.activeBlock = blocks.getBlock(blockIndex);
            this.activeBlockIndex = blockIndex;

            decompressor.decompress(blocks.getAllFields(), selected, activeBlock.tell(), activeBlock.length(), activeFieldData);

            return true;
        } catch (IOException e) {
            // The cache is reset before rethrowing, so the next read loads the block again instead
            // of using pools that may be partly filled.
            this.activeBlockIndex = -1;
            this.activeBlock = CCFHeader.FAKE_BLOCK;

            throw new CCFComponentException("Error thrown when parsing: " + blocks.getFieldGroupName());
        }
    }

    void close() throws IOException {
        activeBlockIndex = -1;
        if (activeFieldData != null) {
            for (LinkedObjectPool<?> data : activeFieldData.values()) {
                data.close();
            }
            activeFieldData.clear();
        }
        activeBlock = null;
        decompressor.close();
    }
}
