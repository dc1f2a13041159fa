/*
 * Combines several GTBDatabase instances into one database: a variant is annotated from the first
 * member, ordered by ascending record count, that holds a matching record. The fields and metadata
 * shown are those of the smallest member. The Reader keeps one GTBDatabase.Reader per member in
 * the same order, and each query goes to the first one whose seek succeeds.
 */
package edu.ixlaza.pmglab.gbc.annotation;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.Variants;

import java.io.IOException;
import java.util.Comparator;

/**
 * 代表热点位置数据库
 *
 */
public class HotspotDatabase extends Database {
    /**
     * Sorted by record count, smallest first; the Reader's readers array follows the same index
     * order.
     */
    final BaseArray<GTBDatabase> managers = new Array<>();

    /**
     * 创建热点数据库
     *
     * @param databases 数据库
     */
    public HotspotDatabase(GTBDatabase... databases) {
        if (databases != null) {
            // A null varargs array leaves the database empty; getName then reports it as empty.
            managers.addAll(Array.wrap(databases));
            // 按记录数升序排列
            managers.sort(Comparator.comparingLong(o -> o.getManager().numOfRecords()));
        }

        if (managers.size() > 0) {
            // 将字段加入其中
            this.addFields(managers.get(0).getAnnotateFields());
            this.addMeta(managers.get(0).getManager().getMeta());
        }
    }

    /**
     * Members are tried in order and the first successful match stops the search.
     */
    public boolean annotate(Variants databaseRecords, Variant variant) {
        for (GTBDatabase database : managers) {
            if (database.annotate(databaseRecords, variant)) return true;
        }

        return false;
    }

    /**
     * True when any member accepts the variant.
     */
    public boolean contains(Variant variant) {
        for (GTBDatabase database : managers) {
            if (database.contains(variant)) return true;
        }

        // 均未在数据库中找到热点位置
        return false;
    }

    @Override
    public Database GC() throws IOException {
        for (GTBDatabase database : managers) {
            GTBManager.clear(database.getManager());
        }

        return this;
    }

    @Override
    public String getName() {
        if (managers.size() == 0) {
            return "Hotspot GTBDatabase (empty)";
        }

        return "Hotspot for " + managers.get(0).getName();
    }

    @Override
    public Reader instance() throws IOException {
        return new Reader(this);
    }

    public static class Reader extends Database.Reader<HotspotDatabase> {
        final GTBDatabase.Reader[] readers;

        private Reader(HotspotDatabase database) throws IOException {
            super(database);
            readers = new GTBDatabase.Reader[database.managers.size()];
            for (int i = 0; i < readers.length; i++) {
                readers[i] = database.managers.get(i).instance();
            }
        }

        @Override
        public boolean annotate(Variant variant, long pointer) throws IOException {
            // Only the first reader whose seek succeeds annotates the variant; its result is
            // returned even when false, so later members are not tried.
            if (database.contains(variant)) {
                for (GTBDatabase.Reader reader : readers) {
                    if (reader.seek(variant.getCoordinate())) {
                        return reader.annotate(variant, pointer);
                    }
                }
            }

            return super.annotate(variant, pointer);
        }

        /**
         * A reader that fails still advances its own forward-only cursor, so every member must
         * also be queried in ascending order.
         */
        public final boolean seek(Coordinate coordinate) throws IOException {
            for (GTBDatabase.Reader reader : readers) {
                if (reader.seek(coordinate)) return true;
            }

            return false;
        }

        public final Variants read(Coordinate coordinate) throws IOException {
            for (GTBDatabase.Reader reader : readers) {
                if (reader.seek(coordinate)) return reader.read(coordinate);
            }

            return null;
        }

        @Override
        public void reset() throws IOException {
            // Each member reader is reset, so chromosomes already passed may be read again.
            for (GTBDatabase.Reader reader : readers) {
                reader.reset();
            }
        }

        @Override
        public void close() throws IOException {
            for (GTBDatabase.Reader reader : readers) {
                reader.close();
            }
        }
    }
}
