package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.header.CCFHeader;
import edu.ixlaza.pmglab.ccf.header.CCFHeaders;
import edu.ixlaza.pmglab.ccf.header.CCFLiteHeader;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A loader to parse CCF file
 */
public class CCFLoader implements Loader {
    /**
     * null types means every chunk type; null filter means every field group is loaded.
     */
    final Set<CCFChunk.Type> types;
    final IFilter<FieldGroupMeta> filter;

    /**
     * Create a default <code>CCFLoader</code>
     */
    public CCFLoader() {
        this.types = null;
        this.filter = null;
    }

    /**
     * Create a <code>CCFLoader</code> for parsing specific chunks
     *
     * @param types Types to parse. Use <code>null</code> to indicate all types
     */
    public CCFLoader(Iterable<CCFChunk.Type> types) {
        if (types == null) {
            this.types = null;
        } else {
            // A set, so repeated types in the argument count once.
            this.types = new THashSet<>();
            for (CCFChunk.Type type : types) {
                this.types.add(type);
            }
        }

        this.filter = null;
    }

    /**
     * Create a <code>CCFLoader</code> for parsing specific field groups
     *
     * @param filter filters to parse specific field groups
     */
    public CCFLoader(IFilter<FieldGroupMeta> filter) {
        this.types = null;
        this.filter = filter;
    }

    /**
     * Create a <code>CCFLoader</code> for parsing specific field groups and chunks
     *
     * @param types  Types to parse. Use <code>null</code> to indicate all types
     * @param filter filters to parse specific field groups
     */
    public CCFLoader(Iterable<CCFChunk.Type> types, IFilter<FieldGroupMeta> filter) {
        if (types == null) {
            this.types = null;
        } else {
            this.types = new THashSet<>();
            for (CCFChunk.Type type : types) {
                this.types.add(type);
            }
        }

        this.filter = filter;
    }

    /**
     * Parse a CCF file
     *
     * @param file Location of the CCF file
     * @return CCF file content
     * @throws IOException
     */
    public CCFTable parse(String file) throws IOException {
        return new CCFTable(file, this);
    }

    /**
     * Parse a CCF file
     *
     * @param file File of the CCF file
     * @return CCF file content
     * @throws IOException
     */
    public CCFTable parse(File file) throws IOException {
        return new CCFTable(file, this);
    }

    /**
     * Parse a CCF file
     *
     * @param file Location of the CCF file
     * @return CCF file content
     * @throws IOException
     */
    public CCFTable parse(LiveFile file) throws IOException {
        return new CCFTable(file, this);
    }

    /**
     * Load the content from a specific CCF file
     *
     * @param file CCF file
     * @return The metas, options, field groups, block headers of each field group and the number of records
     * @throws IOException
     */
    @Override
    public Object[] load(LiveFile file) throws IOException {
        ICCFMeta METAS = new CCFMeta();
        ICCFOptions OPTIONS = new CCFOptions();
        // Indexed by field group ID and grown on demand; IDs never seen stay null.
        Array<DataGroup> DATA_GROUPS = new Array<>(1);

        try (ReaderStream reader = new ReaderStream(file.openAsBinary())) {
            List<CCFChunk> chunks = Loader.scan(file, types);

            // load metas, options and field group metas
            chunks.filterInplace(chunk -> {
                try {
                    if (chunk.getType() == CCFChunk.Type.META) {
                        METAS.adds(MetaCodec.decode(chunk, reader));
                        return false;
                    } else if (chunk.getType() == CCFChunk.Type.OPTION) {
                        OPTIONS.adds(OptionCodec.decode(chunk, reader));
                        return false;
                    } else if (chunk.getType() == CCFChunk.Type.FIELD_GROUP_META) {
                        FieldGroupMetaCodec.Chunk fieldGroup = FieldGroupMetaCodec.decode(chunk, reader);
                        DATA_GROUPS.ensureIndex(fieldGroup.getGroupId());
                        // Two meta chunks with the same group ID are rejected instead of one
                        // replacing the other.
                        if (DATA_GROUPS.get(fieldGroup.getGroupId()) != null) {
                            throw new CCFComponentException("Duplicated field group ID: " + fieldGroup.getGroupId());
                        }

                        // A group rejected by the filter still takes its ID slot but keeps no
                        // chunk list, so its data is discarded and it is left out of the result.
                        DATA_GROUPS.set(fieldGroup.getGroupId(), new DataGroup(fieldGroup.getAllFields(), filter == null || filter.filter(fieldGroup.getAllFields())));

                        return false;
                    } else {
                        return true;
                    }
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so IOException is wrapped and
                    // leaves load() as a RuntimeException.
                    throw new RuntimeException(e);
                }
            });

            // load field group data
            chunks.filterInplace(chunk -> {
                try {
                    if (chunk.getType() == CCFChunk.Type.FIELD_GROUP_DATA) {
                        FieldGroupDataCodec.decodeTo(chunk, reader, DATA_GROUPS);
                        return false;
                    } else {
                        return true;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        Map<String, CCFHeaders> headers = new LinkedHashMap<>();
        FieldGroupMetas fields = new FieldGroupMetas();

        // Gaps in group IDs are null and skipped, as are groups not selected for loading.
        for (int i = 0; i < DATA_GROUPS.length(); i++) {
            DataGroup group = DATA_GROUPS.get(i);

            if (group != null && group.isLoad()) {
                // IDs are unique, but two IDs carrying the same group name are also rejected.
                if (fields.containsFieldGroup(group.getFieldGroupName())) {
                    throw new CCFComponentException("Duplicated field group: " + group.getFieldGroupName());
                }

                // add field group
                fields.addFields(group.getFieldGroup());

                long records = 0;
                // MIN_VALUE so that any first chunk ID passes the check below.
                int lastChunkIndex = Integer.MIN_VALUE;
                List<CCFHeader> blocks = new List<>();
                List<FieldGroupDataCodec.DataChunk> chunks = group.getChunks();
                chunks.sort();

                while (chunks.size() > 0) {
                    FieldGroupDataCodec.DataChunk chunk = chunks.popFirst();

                    // Chunks are sorted, so an ID that is not greater than the previous one is a
                    // repeat.
                    if (lastChunkIndex >= chunk.getChunkId()) {
                        throw new CCFComponentException("Duplicated field group block " + chunk.getChunkId() + " in field group " + group.getFieldGroupName());
                    }

                    lastChunkIndex = chunk.getChunkId();

                    long pointer = chunk.getPointer();
                    for (CCFLiteHeader block : chunk.getBlocks()) {
                        // Record ranges are inclusive and continue across chunks: blocks of 3 then
                        // 5 records get [0, 2] and [3, 7], and records becomes 8.
                        blocks.add(new CCFHeader(pointer, block.length(), block.numOfRecords(), records, records + block.numOfRecords() - 1));
                        // Blocks of one chunk lie back to back starting at the chunk's pointer.
                        pointer += block.length();
                        records += block.numOfRecords();
                    }

                    // Rewritten after each chunk with the same growing list, so the last write
                    // holds every block; a group with no data chunks gets no entry.
                    headers.put(group.getFieldGroupName(), new CCFHeaders(group.getFieldGroup(), blocks));
                }

            }
        }

        // -1 marks "no group seen yet"; every loaded group must then report the same record count.
        long records = -1;
        // check whether all field groups have the same number of records
        for (String group : headers.keySet()) {
            CCFHeaders blocks = headers.get(group);

            if (records == -1) {
                records = blocks.numOfRecords();
            } else {
                if (records != blocks.numOfRecords()) {
                    throw new CCFComponentException("Field group '" + group + "' contains a record count inconsistent with the expected quantity of " + records);
                }
            }
        }

        // No loaded group with data, so the record count is reported as 0.
        if (records == -1) {
            return new Object[] {METAS.asUnmodifiable(), OPTIONS.asUnmodifiable(), fields.asUnmodifiable(), Collections.unmodifiableMap(headers), 0L};
        } else {
            return new Object[] {METAS.asUnmodifiable(), OPTIONS.asUnmodifiable(), fields.asUnmodifiable(), Collections.unmodifiableMap(headers), records};
        }
    }

    /**
     * Collects the data chunks of one field group; a null chunk list marks a group that is not
     * loaded.
     */
    static class DataGroup {
        final FieldGroupMeta group;
        final List<FieldGroupDataCodec.DataChunk> chunks;

        public DataGroup(FieldGroupMeta group, boolean load) {
            this.group = group;
            if (load) {
                this.chunks = new List<>();
            } else {
                this.chunks = null;
            }
        }

        public void addChunk(FieldGroupDataCodec.DataChunk chunk) {
            if (this.chunks != null) {
                this.chunks.add(chunk);
            }
        }

        public boolean isLoad() {
            return this.chunks != null;
        }

        public String getFieldGroupName() {
            return this.group.groupName();
        }

        public FieldGroupMeta getFieldGroup() {
            return this.group;
        }

        public List<FieldGroupDataCodec.DataChunk> getChunks() {
            if (this.chunks == null) {
                return List.EMPTY();
            } else {
                // Sorted on every call, so callers get chunks in ID order.
                this.chunks.sort();
                return this.chunks;
            }
        }
    }
}
