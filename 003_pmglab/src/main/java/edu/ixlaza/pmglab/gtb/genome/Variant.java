package edu.ixlaza.pmglab.gtb.genome;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.indexable.ConcurrentLinkedSet;
import edu.ixlaza.pmglab.container.indexable.DynamicIndexableMap;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.PositionType;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Strand;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.cache.CacheGenotypes;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A Variant object represents a variant
 *
 */
public class Variant implements Comparable<Variant> {
    /**
     * Key set shared by all variants and used for every property map built here. The locks in the
     * add methods keep batch additions from different threads from interleaving.
     */
    private final static IndexableSet<String> FIELDS = new ConcurrentLinkedSet<>();
    private final Coordinate coordinate;
    /**
     * genotypes starts as EMPTY and setGenotypes maps null to EMPTY, so this field is never null.
     */
    private IGenotypes genotypes = CacheGenotypes.EMPTY;
    private IndexableSet<String> alleles;
    private Map<String, Object> property;

    public Variant(String chromosome, int position) {
        this.coordinate = new Coordinate(chromosome, position);
    }

    public Variant(Chromosome chromosome, int position) {
        this.coordinate = new Coordinate(chromosome, position);
    }

    public Variant(Coordinate coordinate) {
        if (coordinate == null) {
            throw new NullPointerException("Invalid genome coordinate");
        }

        this.coordinate = coordinate;
    }

    public enum BiallelicMode {
        SET_TO_MISSING,

        SET_TO_REF, DISCARD_GENOTYPE
    }

    /**
     * add field who might contain in the variant object
     */
    public static void addPropertyKey(String key) {
        synchronized (FIELDS) {
            FIELDS.add(key);
        }
    }

    /**
     * add field who might contain in the variant object
     */
    public static void addPropertyKeys(Iterable<String> keys) {
        synchronized (FIELDS) {
            for (String key : keys) {
                FIELDS.add(key);
            }
        }
    }

    /**
     * add field who might contain in the variant object
     */
    public static void addPropertyKeys(IFieldCollection keys) {
        synchronized (FIELDS) {
            for (FieldMeta field : keys) {
                FIELDS.add(field.fullName());
            }
        }
    }

    /**
     * add field who might contain in the variant object
     */
    public static  void addPropertyKeys(String[] key) {
        synchronized (FIELDS) {
            FIELDS.addAll(key);
        }
    }

    /**
     * get an unmodifiable set of current supported fields
     */
    public static IndexableSet<String> propertyKeys() {
        return FIELDS.asUnmodifiable();
    }

    /**
     * determine whether an allele can be defined as sub-str of ATCG
     */
    public static boolean isStandardAllele(String allele) {
        // The check is case-insensitive: "acg" is standard, while null, empty or any other letter
        // such as N gives false.
        if (allele == null || allele.length() == 0) {
            return false;
        }

        allele = allele.toUpperCase();

        for (int i = 0; i < allele.length(); i++) {
            char base = allele.charAt(i);

            if (base != 'A' && base != 'T' && base != 'C' && base != 'G') {
                return false;
            }
        }

        return true;
    }

    /**
     * determine whether is an allele
     * 确保 allele 都是 ASCII
     */
    private static String isValidAllele(Coordinate coordinate, String allele) {
        if (allele == null || allele.length() == 0) {
            throw new GTBComponentException("Illegal reference/alternative allele of variant " + coordinate + ": the length of the allele must be >= 1");
        }
        for (int i = 0; i < allele.length(); i++) {
            char base = allele.charAt(i);

            if (Character.isWhitespace(base)) {
                throw new GTBComponentException("Illegal alternative allele of variant " + coordinate + ": contains non-visible characters (ascii code: " + base + ")");
            }
            if (base == ',') {
                throw new GTBComponentException("Illegal alternative allele of variant" + coordinate + ": contains comma (i.e., ,)");
            }
            if (base == ';') {
                throw new GTBComponentException("Illegal alternative allele of variant" + coordinate + ": contains semicolon (i.e., ;)");
            }
            if (base > 127) {
                throw new GTBComponentException("Illegal alternative allele of variant " + coordinate + ": contains non-ascii characters (char code: " + base + ")");
            }
        }

        return allele.toUpperCase();
    }

    /**
     * apply the calculation model to a pair of variants
     *
     * @param variant1 the first variant
     * @param variant2 the second variant
     * @param model    the calculation model
     */
    public static IRecord calculate(Variant variant1, Variant variant2, BiFunction<Variant, Variant, IRecord> model) {
        // A null model yields null. The variants are passed to the model unchecked and may be
        // null.
        if (model == null) {
            return null;
        }

        return model.apply(variant1, variant2);
    }

    /**
     * the position type of the variant object
     */
    public PositionType getPositionType() {
        return coordinate.getPositionType();
    }

    /**
     * the strand of the variant object
     */
    public Strand getStrand() {
        return coordinate.getStrand();
    }

    /**
     * the chromosome of current position
     */
    public Chromosome getChromosome() {
        return coordinate.getChromosome();
    }

    /**
     * the position of current variant
     */
    public int getPosition() {
        return coordinate.getPosition();
    }

    /**
     * the coordinate object
     */
    public Coordinate getCoordinate() {
        return coordinate;
    }

    /**
     * create a new variant at the given coordinate that shares the alleles, genotypes and properties of this one
     *
     * @param coordinate the coordinate of the new variant object
     * @return the new variant object
     */
    public Variant setCoordinate(Coordinate coordinate) {
        // The new variant shares alleles, genotypes and the property map by reference, so
        // clearAlleles or clearProperty on either one affects both. prune assigns new sets and so
        // leaves the other variant unchanged.
        Variant returns = new Variant(coordinate);

        returns.alleles = this.alleles;
        returns.genotypes = this.genotypes;
        returns.property = this.property;

        return returns;
    }

    /**
     * clear all variant property fields
     *
     * @return the variant object itself
     */
    public Variant clearProperty() {
        if (property != null) {
            property.clear();
        }
        return this;
    }

    /**
     * reset the allele list
     *
     * @return the variant object itself
     */
    public Variant clearAlleles() {
        if (alleles != null) {
            alleles.clear();
        }

        return this;
    }

    /**
     * remove all alleles that are not represent in the sample list
     *
     * @return whether the allele has changed
     */
    public boolean prune() {
        // Pruning needs a reference and at least two alternatives; with two alleles or fewer
        // nothing is dropped.
        if (numOfAlleles() < 3) {
            return false;
        }
        int[] ACs = genotypes.counter().getACs();

        if (ACs.length == 0) {
            return false;
        }
        // mapper[0] stays 0 so the reference keeps index 0. Observed alternatives get consecutive
        // new indices and unobserved ones are never written. Example: alleles A,C,G,T with ACs
        // [5,0,3,0] give mapper [0,0,1,0], index 2 and alleles A,G, and genotype 0/2 becomes 0/1.
        int[] mapper = new int[ACs.length];

        int index = 1;
        for (int i = 1; i < ACs.length; i++) {
            if (ACs[i] > 0) {
                mapper[i] = index++;
            }
        }

        // index counts the reference plus every observed alternative, so equality means every
        // allele is in use and nothing is pruned.
        if (index == this.numOfAlleles()) {
            return false;
        }
        // Missing sides (-1) stay -1 instead of being looked up in mapper.
        this.genotypes = this.genotypes.map(
                genotype -> Genotype.of(genotype.left() == -1 ? -1 : mapper[genotype.left()],
                        genotype.right() == -1 ? -1 : mapper[genotype.right()]));

        IndexableSet<String> alleles = new LinkedSet<>(index);

        // The local set shadows the field, so alleleOfIndex still reads the old alleles here. The
        // field is swapped only at the end so that the old indices stay valid for both the
        // genotype remap and this rebuild.
        alleles.add(alleleOfIndex(0));
        for (int i = 1; i < ACs.length; i++) {
            if (ACs[i] > 0) {
                alleles.add(alleleOfIndex(i));
            }
        }
        // When no alternative is observed, the first old alternative is kept so the variant still
        // has two alleles.
        if (alleles.size() == 1) {
            alleles.add(alleleOfIndex(1));
        }
        this.alleles = alleles;

        return true;
    }

    /**
     * set a property field for current variant
     * a null value is ignored unless the key is already present
     *
     * @param key   target key
     * @param value the related value
     * @return the variant object itself
     */
    public Variant setProperty(String key, Object value) {
        if (property == null) {
            if (value == null) {
                return this;
            }
            // The map is created lazily over the shared FIELDS key set, and a null value never
            // creates it.
            property = new DynamicIndexableMap<>(FIELDS);
        }

        // A null value is stored only when the key already exists, so it can overwrite an entry
        // but never add one.
        if (value == null && !property.containsKey(key)) {
            return this;
        }

        property.put(key, value);
        return this;
    }

    /**
     * set current {@code properties} dictionary to the dictionary of the target object
     *
     * @param property a dictionary contains user-defined key-value field
     * @return the variant object itself
     */
    public Variant setProperty(Map<String, Object> property) {
        // The map is kept by reference, not copied; a null map drops all properties.
        this.property = property;

        return this;
    }

    /**
     * set current {@code property} fields contains in target object
     *
     * @param property a dictionary contains user-defined key-value field
     * @return the variant object itself
     */
    public Variant setPropertyFrom(Map<String, Object> property) {
        if (property == null || property.size() == 0) {
            return this;
        }

        if (this.property == null) {
            this.property = new DynamicIndexableMap<>(FIELDS);
        }

        for (String key : property.keySet()) {
            Object value = property.get(key);
            if (value != null) {
                this.property.put(key, value);
            }
        }

        return this;
    }

    /**
     * get a property value of given key contains in current variant
     *
     * @param key target key
     * @param <T> the return type
     * @return the value of key
     */
    public <T> T getProperty(String key) {
        if (property == null) {
            return null;
        }

        return (T) property.get(key);
    }

    /**
     * get a property value of given key contains in current variant
     *
     * @param key target key
     * @return the value of key
     */
    public String getPropertyAsString(String key) {
        Object object = getProperty(key);

        if (object == null) {
            return null;
        }

        return object.toString();
    }

    /**
     * get the position of the genome segment according to the input {@code positionType}
     *
     * @param positionType the printed position type
     */
    public int getPosition(PositionType positionType) {
        return coordinate.getPosition(positionType);
    }

    /**
     * get current genotypes given to this variant
     *
     * @return a genotype table contains all possible read result of current variant
     */
    public IGenotypes getGenotypes() {
        return genotypes;
    }

    /**
     * set current genotypes of the variant object
     *
     * @param genotypes the input genotype table
     * @return the variant object itself
     */
    public Variant setGenotypes(IGenotypes genotypes) {
        if (genotypes == null) {
            this.genotypes = CacheGenotypes.EMPTY;
        } else {
            this.genotypes = genotypes;
        }
        return this;
    }

    /**
     * determines whether the allele group of the variant is a separate segment of ATCG
     */
    public boolean isStandardAllele() {
        // A variant with no alleles is not standard.
        if (alleles == null || alleles.size() == 0) {
            return false;
        }

        for (String allele : alleles) {
            if (!isStandardAllele(allele)) {
                return false;
            }
        }

        return true;
    }

    /**
     * add an allele to the allele list of current variant
     *
     * @param allele approachable allele
     * @return the variant object itself
     */
    public Variant addAllele(String allele) {
        // The first allele added gets index 0 and is treated as the reference by prune and
        // biallelic.
        if (allele != null) {
            if (alleles == null) {
                alleles = new LinkedSet<>(2);
            }

            alleles.add(isValidAllele(coordinate, allele));
        }

        return this;
    }

    /**
     * add several alleles to the allele list of current variant
     *
     * @param alleles a group of alleles
     * @return the variant object itself
     */
    public Variant addAlleles(String[] alleles) {
        if (alleles != null) {
            if (this.alleles == null) {
                this.alleles = new LinkedSet<>(2);
            }

            // A null element throws here, unlike addAllele, which skips null. Alleles before the
            // failing one stay added.
            for (String allele : alleles) {
                this.alleles.add(isValidAllele(coordinate, allele));
            }
        }

        return this;
    }

    /**
     * add several alleles to the allele list of current variant
     *
     * @param alleles a group of alleles
     * @return the variant object itself
     */
    public Variant addAlleles(Iterable<String> alleles) {
        if (alleles != null) {
            if (this.alleles == null) {
                this.alleles = new LinkedSet<>(2);
            }

            for (String allele : alleles) {
                this.alleles.add(isValidAllele(coordinate, allele));
            }
        }

        return this;
    }

    /**
     * get the unmodifiable allele set
     */
    public IndexableSet<String> getAlleles() {
        if (alleles == null) {
            return LinkedSet.EMPTY();
        }

        return alleles.asUnmodifiable();
    }

    /**
     * get the allele of certain index
     * (index from 0)
     *
     * @param index the given allele index
     * @return the target allele
     */
    public String alleleOfIndex(int index) {
        if (alleles == null) {
            return null;
        }

        return alleles.valueOf(index);
    }

    /**
     * get the index of given allele in the allele list
     *
     * @param allele the given allele
     * @return the index of allele
     */
    public int indexOfAllele(String allele) {
        if (alleles == null) {
            return -1;
        }

        return alleles.indexOf(allele);
    }

    /**
     * get the number of alleles contained in current variant
     */
    public int numOfAlleles() {
        if (alleles == null) {
            return 0;
        }

        return alleles.size();
    }

    @Override
    public String toString() {
        return coordinate + (alleles == null || alleles.size() == 0 ? "" : ", alleles=" + alleles) +
                (property == null || property.size() == 0 ? "" : ", property=" + property) +
                (genotypes == null || genotypes.size() == 0 ? "" : ", genotypes=" + genotypes);
    }

    @Override
    public int compareTo(Variant o) {
        // Ordering uses the coordinate only, so variants with different alleles at the same
        // coordinate compare as equal.
        return coordinate.compareTo(o.coordinate);
    }

    /**
     * Splits or trims this variant into biallelic records. The result may hold this object itself
     * or new variants at the same coordinate, and mode is only consulted when there are three or
     * more alleles.
     */
    public List<Variant> biallelic(BiallelicMode mode) {
        List<Variant> variants = new List<>();
        IGenotypes genotypes = this.genotypes;

        if (alleles == null || alleles.size() == 0) {
            variants.add(this);
        } else if (alleles.size() == 1) {
            if (!isStandardAllele(alleleOfIndex(0)) || alleleOfIndex(0).length() <= 1) {
                variants.add(this);
            } else {
                // A single standard allele longer than one base is cut to its first base. The
                // property map and genotypes are shared with this variant, not copied.
                Variant variant = new Variant(this.coordinate).setProperty(property);

                variant.addAllele(alleleOfIndex(0).substring(0, 1));
                variant.setGenotypes(genotypes);

                variants.add(variant);
            }
        } else if (alleles.size() == 2) {
            String refAllele = alleleOfIndex(0);
            String altAllele = alleleOfIndex(1);

            if (refAllele.length() == 1 || altAllele.length() == 1 || !isStandardAllele(refAllele) || !isStandardAllele(altAllele)) {
                variants.add(this);
            } else {
                // Shared trailing bases are trimmed, stopping at the first mismatch and always
                // leaving at least one base because i only runs to l - 1. Example: ATG/ACG gives
                // offsetBase 1 and AT/AC; AG/TG gives 1 and A/T.
                int offsetBase = 0;
                int l = Math.min(refAllele.length(), altAllele.length());

                for (int i = 1; i < l; i++) {
                    if (refAllele.charAt(refAllele.length() - i) == altAllele.charAt(altAllele.length() - i)) {
                        offsetBase++;
                    } else {
                        break;
                    }
                }
                if (offsetBase == 0) {
                    variants.add(this);
                } else {
                    // Unlike the multi-allelic branch, the property map here is shared by
                    // reference with this variant.
                    Variant variant = new Variant(this.coordinate)
                            .setProperty(property);
                    variant.setGenotypes(genotypes);
                    for (String allele : alleles) {
                        variant.addAllele(allele.substring(0, allele.length() - offsetBase));
                    }
                    variants.add(variant);
                }
            }
        } else {
            Variant variant;
            String refAllele = alleleOfIndex(0);

            int offsetBase;
            // Trimming applies only when the reference is a standard allele longer than one base;
            // otherwise every pair keeps its alleles unchanged.
            if (refAllele.length() != 1 && isStandardAllele(refAllele)) {
                for (int altAlleleIndex = 1; altAlleleIndex < alleles.size(); altAlleleIndex++) {
                    String altAllele = alleleOfIndex(altAlleleIndex);
                    // setPropertyFrom copies the non-null entries into a new map, so each split
                    // variant can change its properties on its own.
                    variant = new Variant(this.coordinate).setPropertyFrom(property);

                    offsetBase = 0;
                    // Each alternative is trimmed against the reference separately, so different
                    // pairs can end up with different reference lengths.
                    if (altAllele.length() >= 2 && isStandardAllele(altAllele)) {
                        int l = Math.min(refAllele.length(), altAllele.length());

                        for (int i = 1; i < l; i++) {
                            if (refAllele.charAt(refAllele.length() - i) == altAllele.charAt(altAllele.length() - i)) {
                                offsetBase++;
                            } else {
                                break;
                            }
                        }

                        if (offsetBase == 0) {
                            variant.addAllele(refAllele);
                            variant.addAllele(altAllele);
                        } else {
                            variant.addAllele(refAllele.substring(0, refAllele.length() - offsetBase));
                            variant.addAllele(altAllele.substring(0, altAllele.length() - offsetBase));
                        }
                    } else {
                        variant.addAllele(refAllele);
                        variant.addAllele(altAllele);
                    }

                    // A null mode behaves as SET_TO_MISSING. The last argument of toBiallelic is
                    // -1 for SET_TO_MISSING and 0 for SET_TO_REF.
                    if (mode == null || mode == Variant.BiallelicMode.SET_TO_MISSING) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1));
                    } else if (mode == Variant.BiallelicMode.SET_TO_REF) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, 0));
                    } else if (mode == Variant.BiallelicMode.DISCARD_GENOTYPE) {
                        // DISCARD_GENOTYPE turns any genotype with a missing side into the fully
                        // missing genotype.
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1).map(genotype -> genotype.left() == -1 || genotype.right() == -1 ? Genotype.MISSING : genotype));
                    } else {
                        throw new GTBComponentException(mode.toString());
                    }

                    variants.add(variant);
                }
            } else {
                // Without trimming, each alternative is paired with the untouched reference;
                // genotype handling matches the branch above.
                for (int altAlleleIndex = 1; altAlleleIndex < alleles.size(); altAlleleIndex++) {
                    variant = new Variant(this.coordinate).setPropertyFrom(property);

                    variant.addAllele(refAllele);
                    variant.addAllele(alleleOfIndex(altAlleleIndex));

                    if (mode == null || mode == Variant.BiallelicMode.SET_TO_MISSING) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1));
                    } else if (mode == Variant.BiallelicMode.SET_TO_REF) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, 0));
                    } else if (mode == Variant.BiallelicMode.DISCARD_GENOTYPE) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1).map(genotype -> genotype.left() == -1 || genotype.right() == -1 ? Genotype.MISSING : genotype));
                    } else {
                        throw new GTBComponentException(mode.toString());
                    }

                    variants.add(variant);
                }
            }
        }

        return variants;
    }
}
