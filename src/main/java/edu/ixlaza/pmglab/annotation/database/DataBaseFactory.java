package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.util.Map;

/**
 * Opens the annotation databases named on the command line.
 */
public enum DataBaseFactory {
    INSTANCE;

    /**
     * Opens a variant database (GTB). A database given without a path is looked up by name among
     * the resources as {@code <name>/<name>.<genome>.gtb} (e.g. gnomad/gnomad.hg38.gtb), and the
     * description's path is set to the file found. With fields named, only those fields (by full
     * name or by simple name) annotate the variants.
     */
    public static Database<?, Variant> instanceOf(DatabaseDescription description) throws IOException {
        if (description.getPath() == null) {
            // The resource path is built from the lower-cased name, but the lookup gets the name
            // as given; "gnomAD" looks for gnomad/gnomad.<genome>.gtb.
            String name = description.getName().toLowerCase();
            String path = name + "/" + name + "." + GlobalAnnotationGenomeVersion.refGenomeVersion + ".gtb";
            LiveFile file = Channel.get(description.getName(), path);
            if (file == null) {
                throw new ParameterException("Cannot find the database " + description.getName() + " (" + path + ") in the resources; give its file by path=<file>");
            }
            // The description is changed in place, so opening it again skips the resource lookup.
            description.setPath(file);
        }

        // DatabaseDescription upper-cases the type, so "gtb" passes this check.
        if (!"GTB".equals(description.getType())) {
            throw new ParameterException("Unsupported type " + description.getType() + " of the database " + description.getName() + ": GTB expected");
        }

        GTBManager manager = new GTBManager(description.getPath());
        String[] fields = description.getFields();
        // An empty field list means every field of the database annotates.
        if (fields.length == 0) {
            return new GTBDatabase(new GTBReaderOption(manager, false, true));
        }

        GTBReaderOption option = new GTBReaderOption(manager, false, false);
        IFieldCollection available = manager.getAllFields();
        for (String field : fields) {
            FieldMeta found = null;
            for (FieldMeta meta : available) {
                // A name containing '@' matches only a full name. A plain name takes the first
                // field, in the database's order, whose full or simple name equals it.
                if (meta.fullName().equals(field) || (field.indexOf('@') < 0 && meta.simpleName().equals(field))) {
                    found = meta;
                    break;
                }
            }
            // One unknown field fails the whole database rather than being skipped.
            if (found == null) {
                throw new ParameterException("The field " + field + " is unavailable in the database " + description.getName() + " (" + description.getPath() + ")");
            }
            option.addField(found);
        }
        return new GTBDatabase(option);
    }

    /**
     * Opens a region database: a BED-like text file (optionally gzipped) with the chromosome, the
     * 0-based start and the end of a region in its first three columns. A line starting with '#'
     * names the columns. With subID or marker set, only the regions with a cell equal to them are
     * used. A variant is annotated with the values of the overlapping regions in the column named by
     * the field (a column name or a 1-based column number; by default the 4th column, or "1" for
     * regions without more columns), in the field {@code <name>@<field>}.
     */
    public static Database<?, Variant> instanceOfBED(IntervalDatabaseDescription description) throws IOException {
        Map<Chromosome, IntIntervalTree.Builder<String>> builders = new THashMap<>();
        String[] header = null;
        int valueColumn = -1;
        String fieldName = description.getField() == null ? "Region" : description.getField();

        try (ReaderStream stream = description.getPath().openAsText()) {
            Bytes line;
            while ((line = stream.readline()) != null) {
                String text = line.toString();
                // Empty lines and BED track and browser lines carry no region.
                if (text.isEmpty() || text.startsWith("track") || text.startsWith("browser")) continue;
                String[] cells = text.split("\t");
                // The '#' is removed from the first column name. A later '#' line replaces the
                // header, but only headers before the first region can choose the value column.
                if (text.startsWith("#")) {
                    cells[0] = cells[0].substring(1);
                    header = cells;
                    continue;
                }
                // Lines with fewer than three columns are skipped without an error.
                if (cells.length < 3) continue;

                // The column is resolved once, from the header seen so far and the column count of
                // the first region line.
                if (valueColumn < 0) {
                    valueColumn = columnOf(description, header, cells.length);
                }
                // subID and marker must both equal some cell from the 4th column on.
                if (!matches(cells, description.getSubID()) || !matches(cells, description.getMarker())) continue;

                Chromosome chromosome = Chromosome.get(cells[0]);
                // A start or end that is not an integer throws NumberFormatException.
                int start = Integer.parseInt(cells[1].trim());
                int end = Integer.parseInt(cells[2].trim());
                // Integer.MAX_VALUE, or a line shorter than the chosen column, gives the value
                // "1".
                String value = valueColumn < cells.length ? cells[valueColumn] : "1";
                // BED regions are 0-based and half-open; variant positions are 1-based
                builders.computeIfAbsent(chromosome, k -> new IntIntervalTree.Builder<>()).add(start + 1, end, value);
            }
        }

        Map<Chromosome, IntIntervalTree<String>> trees = new THashMap<>();
        for (Map.Entry<Chromosome, IntIntervalTree.Builder<String>> entry : builders.entrySet()) {
            trees.put(entry.getKey(), entry.getValue().build());
        }
        return new RegionDatabase(description.getName(), fieldName, trees);
    }

    private static int columnOf(IntervalDatabaseDescription description, String[] header, int columnNum) {
        String field = description.getField();
        if (field == null) {
            // Integer.MAX_VALUE is never less than a line's length, so every region gets "1".
            return columnNum > 3 ? 3 : Integer.MAX_VALUE;
        }
        if (header != null) {
            for (int i = 0; i < header.length; i++) {
                // A header name wins over a column number; otherwise "5" means index 4.
                if (header[i].trim().equals(field)) return i;
            }
        }
        try {
            return Integer.parseInt(field) - 1;
        } catch (NumberFormatException e) {
            throw new ParameterException("The column " + field + " is unavailable in the region database " + description.getPath());
        }
    }

    private static boolean matches(String[] cells, String value) {
        if (value == null) return true;
        // Starting at 3 keeps the chromosome, start and end from matching subID or marker.
        for (int i = 3; i < cells.length; i++) {
            if (cells[i].equals(value)) return true;
        }
        return false;
    }

    /**
     * Annotates variants with the values of the regions that overlap them, separated by commas.
     */
    static final class RegionDatabase extends Database<String, Variant> {
        final String name;
        final String field;
        final Map<Chromosome, IntIntervalTree<String>> trees;
        final IFieldCollection fields;

        RegionDatabase(String name, String field, Map<Chromosome, IntIntervalTree<String>> trees) {
            this.name = name;
            // This is the property key, for example "cnv@Region".
            this.field = name + "@" + field;
            this.trees = trees;
            this.fields = new FieldGroupMeta(name).addField(field, FieldType.string).asUnmodifiable();
            // The field keys are registered with Variant before any variant is annotated.
            Variant.addPropertyKeys(this.fields);
        }

        @Override
        public IFieldCollection getAllFields() {
            return fields;
        }

        @Override
        public boolean annotate(List<String> values, long pointer, Variant variant) {
            // With no overlap the property is null. Values ["A","B"] give "A,B".
            variant.setProperty(field, values.isEmpty() ? null : String.join(",", values));
            return true;
        }

        @Override
        public Reader<String, Variant, RegionDatabase> instance() {
            return new Reader<String, Variant, RegionDatabase>(this) {
                @Override
                public List<String> find(long pointer, Variant variant) {
                    IntIntervalTree<String> tree = database.trees.get(variant.getChromosome());
                    // A chromosome with no regions yields no values.
                    if (tree == null) return new List<>(0);
                    int start = variant.getPosition();
                    // The variant spans the length of its first allele, so position 100 with "ACG"
                    // covers 100 to 102. An empty allele counts as one base, covering 100 to 100.
                    int end = start + Math.max(variant.alleleOfIndex(0).length(), 1) - 1;
                    return tree.getOverlaps(start, end);
                }
            };
        }

        @Override
        public String getDatabaseName() {
            return name;
        }
    }
}
