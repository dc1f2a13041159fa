/*
 * Turns an encoded genotype block into a read-only IGenotypes. load parses a header made of
 * counter bytes and one type byte, then passes the header end position and the whole codec to the
 * subclass matching that type. Subclasses receive the codec, counter and phase flag kept here and
 * only have to implement get. Both setters throw, isModifiable is false, and encode returns the
 * same bytes that were loaded.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.GenotypesType;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.EmptyCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.toolkit.plink.BEDGenotypes;

/**
 * Loadable genotypes
 *
 */
public abstract class CacheGenotypes extends IGenotypes {
    // this instance represents the empty value
    public static CacheGenotypes EMPTY = new CacheGenotypes(false, EmptyCounter.INSTANCE(), Bytes.EMPTY) {
        @Override
        public Genotype get(int index) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

    };
    // codec
    protected final Bytes codec;
    protected final ICounter counter;
    protected final boolean phased;
    protected final int size;

    public CacheGenotypes(boolean phased, ICounter counter, Bytes codec) {
        this.phased = phased;
        this.counter = counter;
        this.codec = codec;

        // size is fixed once from the counter's total, so the counter must account for every
        // genotype in the block.
        this.size = counter.count();
    }

    public static IGenotypes load(Bytes codec) {
        // Null or zero-length input returns EMPTY before any header is read, so no reader is
        // created.
        if (codec == null || codec.length() == 0) return CacheGenotypes.EMPTY;

        ByteStream reader = codec.toByteStream();
        ICounter counter = ICounter.decode(reader.getBytes());

        // A single byte carries both the block type and the phase flag, and both are decoded from
        // it.
        byte firstByte = reader.getByte();
        GenotypesType type = GenotypesType.getType(firstByte);
        boolean phased = GenotypesType.isPhased(firstByte);
        // rTell is taken after the header, so offset marks where the type-specific body starts
        // inside codec. The reader is closed here and only codec is handed on; each subclass
        // re-reads the body from that offset.
        int offset = reader.rTell();
        reader.close();

        switch (type) {
            case CBEG:
                return new CBEGCacheGenotypes(phased, counter, offset, codec);
            case EBEG:
                return new EBEGCacheGenotypes(phased, counter, offset, codec);
            case MBEG:
                return new MBEGCacheGenotypes(phased, counter, offset, codec);
            case HBEG:
                return new HBEGCacheGenotypes(phased, counter, offset, codec);
            case SBEG:
                return new SBEGCacheGenotypes(phased, counter, offset, codec);
            case DBEG:
                return new DBEGCacheGenotypes(phased, counter, offset, codec);
            case TBEG:
                return new TBEGCacheGenotypes(phased, counter, offset, codec);
            case PLINK_BED:
                return new BEDGenotypes(phased, counter, offset, codec);
            default:
                // Any type without a branch above fails here rather than being handed to a class
                // that cannot decode it.
                throw new UnsupportedOperationException(String.valueOf(type));
        }
    }

    public final Bytes encode() {
        return codec;
    }

    @Override
    public final boolean isModifiable() {
        return false;
    }

    @Override
    public final boolean isPhased() {
        return phased;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final ICounter counter() {
        return counter;
    }

    @Override
    public final IGenotypes set(int index, int genotype) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final IGenotypes set(int index, Genotype gt) {
        throw new UnsupportedOperationException();
    }
}
