package edu.ixlaza.pmglab.ccf.header;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

/**
 * The block headers of one field group, in record order.
 */
public final class CCFHeaders implements Iterable<CCFHeader> {
    private final FieldGroupMeta fields;
    /**
     * Must be sorted by record index with ranges that do not overlap, because the binary search
     * below relies on it.
     */
    private final List<CCFHeader> blocks;

    public CCFHeaders(FieldGroupMeta fields, List<CCFHeader> blocks) {
        this.fields = fields;
        this.blocks = blocks;
    }

    public FieldGroupMeta getAllFields() {
        return fields;
    }

    public String getFieldGroupName() {
        return fields.groupName();
    }

    public CCFHeader getBlock(int index) {
        return blocks.get(index);
    }

    public int numOfBlocks() {
        return blocks.size();
    }

    public long numOfRecords() {
        // Assumes records are numbered from 0. If the last block ends at record 99, this returns
        // 100.
        return blocks.size() == 0 ? 0 : blocks.fastGet(blocks.size() - 1).getMaxRecordIndex() + 1;
    }

    /**
     * Finds the block holding a record. The search starts at the hinted block, which is where a
     * reader moving through the records usually finds it.
     *
     * @param recordIndex index of the record
     * @param hint        index of the block to try first
     * @return the block index
     * @throws IndexOutOfBoundsException if no block holds the record
     */
    public int getBlockIndexByRecordIndex(long recordIndex, int hint) {
        // A hint outside the list is ignored rather than rejected.
        if (hint >= 0 && hint < blocks.size() && blocks.fastGet(hint).contains(recordIndex)) {
            return hint;
        }

        int low = 0;
        int high = blocks.size() - 1;
        while (low <= high) {
            // An unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            CCFHeader block = blocks.fastGet(mid);

            if (block.getMaxRecordIndex() < recordIndex) {
                low = mid + 1;
            } else if (block.getMinRecordIndex() > recordIndex) {
                high = mid - 1;
            } else {
                return mid;
            }
        }

        // Reached for an empty list, for a negative index, or for an index past the last block.
        throw new IndexOutOfBoundsException("Record " + recordIndex + " is not in field group " + fields.groupName());
    }

    @Override
    public Iterator<CCFHeader> iterator() {
        return blocks.iterator();
    }
}
