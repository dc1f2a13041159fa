/*
 * Runs the gene-based association test of one GWAS group and publishes the resulting gene table in
 * the context. If the tracker already holds a result for the same annotation file and parameters,
 * and the variant set was not updated, that file is reused. Otherwise it follows a fixed order:
 * variants with usable p-values are grouped into genes for each chromosome, then
 * GeneAssocProcessor collects their LD blocks, then each gene is tested with ECS and GATES and the
 * two are combined by CCT. Benjamini-Hochberg q-values come next, then the genes are sorted and
 * written as CCF and TSV. The completion is recorded last.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kggsum.analysis.GeneAssocProcessor;
import edu.ixlaza.pmglab.kggsum.analysis.LDBlockMatrixStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.VarStatSum;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kggsum.command.executor.AssociationOptions;
import edu.ixlaza.pmglab.stat.CCT;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.set.TIntSet;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.ejml.data.FMatrixRMaj;

/**
 * The gene table of one GWAS group: the variants of the annotation base are assigned to the genes
 * that the gene feature annotation hit, and each gene is tested with the p-values of its variants
 * and the LD of the reference genotypes by ECS and GATES, which CCT combines; the CCT p-values get
 * Benjamini-Hochberg q-values. The table (Region@ and Assoc@ fields, the variant pointers in
 * Region@VarIndex) is the AnnotationBaseGeneSet that the conditional gene-based association reads.
 */
public class GeneBasedAssociationTask implements ITask {
    final AssociationOptions associationOptions;
    final String groupName;
    final int threadNum;
    final File outputDir;
    /**
     * The CCF is always named genes.hg38.assoc.ccf inside outputDir, and the TSV written next to
     * it takes its name from this file.
     */
    File outputFile;

    /**
     * With makeDir the output goes into a subdirectory named GeneBasedAssociationTask under the
     * given directory, created here before any file is written.
     */
    public GeneBasedAssociationTask(AssociationOptions associationOptions, String groupName, File outputDir, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputDir = outputDir;
        this.associationOptions = associationOptions;
        this.groupName = groupName;
        this.threadNum = threadNum;
        this.outputFile = FileUtils.getSubFile(outputDir, "genes.hg38.assoc.ccf");
    }

    @Override
    public void execute(Status status, Context context) throws Exception {
        File varAnnotFile = context.cast("AnnotationBaseVariantSet");
        // This may be null, and Boolean.TRUE.equals treats null as "not updated", so a missing key
        // allows reuse.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        IndexableSet<String> geneSymbolIDMap = context.cast("geneSymbolIDMap");
        Integer subjectNumInRefVCF = context.cast("SubjectNumInRefVCF");
        boolean calcEHE = associationOptions.calcEheOption != null;

        // The task is identified by the class name, the MD5 of the annotation file, and a digest
        // of the group name, the LD prune cut and the EHE flag; threadNum is not part of it, so
        // rerunning with another thread count reuses the result.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(varAnnotFile),
                ITrack.digest(groupName, associationOptions.ldPrueCut, calcEHE));
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // The old file is reused only when all three hold: the variant set was not updated, the
        // tracker has a path for this key, and that file still exists.
        if (!Boolean.TRUE.equals(updatedVariantSet) && outputPathOpt.isPresent() && outputPathOpt.get().exists()) {
            context.put("AnnotationBaseGeneSet", outputPathOpt.get());
            context.put("UpdatedBaseGeneSet", false);
            return;
        }

        SetupApplication.GlobalLogger.info("Region/Gene based association analysis of {} ...", groupName);
        // For a group named T2D the p-value field is T2D@P.
        String pFieldLabel = groupName + "@P";
        Map<String, List<RegionStatSum>> chromGeneRegions = assignTestedVariants2Genes(varAnnotFile, geneSymbolIDMap, pFieldLabel);

        // the variants of each gene, pruned and in LD blocks
        String[] neededFields = {pFieldLabel, groupName + "@N", "SOURCE@FILE_ID", "SOURCE@FILE_POINTER", "GeneFeature@MarkGeneFeature", "GTY_SUM@A1F"};
        // This is a concurrent map because the call below works with threadNum threads and fills
        // it.
        Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix = new ConcurrentHashMap<>();
        GeneAssocProcessor.INSTANCE.collectGeneVariant(varAnnotFile, chromGeneRegions, neededFields, associationOptions.ldPrueCut, threadNum,
                chromBlockedLDMatrix, subjectNumInRefVCF);

        List<RegionStatSum> genes = new List<>();
        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            List<LDBlockMatrixStatSum> blocks = chromBlockedLDMatrix.get(entry.getKey());
            for (RegionStatSum gene : entry.getValue()) {
                // A gene is left out when its chromosome has no LD blocks or when none of its
                // variants was placed in a block; it then gets no p-values and is not written.
                if (blocks == null || gene.getVarBlockIndexMap().isEmpty()) {
                    continue;
                }
                testGene(gene, blocks, calcEHE);
                genes.add(gene);
            }
        }

        // Benjamini-Hochberg q-values of the CCT p-values
        double[] cctPValues = new double[genes.size()];
        for (int i = 0; i < cctPValues.length; i++) {
            cctPValues[i] = genes.get(i).getCctP();
        }
        // The q-values line up with the genes by index, so both loops must walk the same list
        // before it is sorted.
        double[] qValues = Utility.multipleTestCorrection(cctPValues, "bhfdr", new double[2]);
        for (int i = 0; i < qValues.length; i++) {
            genes.get(i).setCctFDR(qValues[i]);
        }

        // Chromosomes follow Chromosome's natural order rather than name order, and genes on the
        // same chromosome follow their start position.
        genes.sort(Comparator.comparing((RegionStatSum gene) -> Chromosome.get(gene.getChromosome())).thenComparingInt(RegionStatSum::getStart));
        writeGeneTable(genes, calcEHE);
        SetupApplication.GlobalLogger.info("{} genes/regions are tested; the gene table is saved in {}.", genes.size(), outputFile);

        // Completion is recorded only after the table is fully written, so a failed run leaves no
        // reusable record.
        completeTaskResult.setOutputPath(outputFile);
        SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        context.put("AnnotationBaseGeneSet", outputFile);
        context.put("UpdatedBaseGeneSet", true);
    }

    /**
     * The genes of each chromosome with the pointers of their variants that have a p-value of the
     * group in (0, 1] and reference genotypes; genes without such variants are left out.
     */
    private Map<String, List<RegionStatSum>> assignTestedVariants2Genes(File varAnnotFile, IndexableSet<String> geneSymbolIDMap, String pFieldLabel) throws Exception {
        GTBManager manager = new GTBManager(varAnnotFile);
        // Maps each chromosome to the buckets of its record range; this is used below to read one
        // chromosome at a time.
        CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);
        // For each chromosome name this gives a map from region name, which is a gene's integer ID
        // as text, to the pointers of the variants annotated to it.
        Map<String, Map<String, NamedVarInt64RangeList>> chromRegions = Utility.assignVariant2GeneRegions(threadNum, manager, chromosomeTree, false);

        Map<String, String> geneSymbEnsgMap = new HashMap<>();
        // Ensembl IDs are read only when the ENSTGene resource exists; otherwise every ID is null
        // and shows as "." in the TSV.
        if (Channel.get("ENSTGene", "ENSTGene.gz") != null) {
            GeneAssocProcessor.INSTANCE.readGeneSymbolEnsemblIDs(geneSymbEnsgMap);
        }

        Map<String, List<RegionStatSum>> chromGeneRegions = new HashMap<>();
        for (Chromosome chromosome : chromosomeTree.getTags()) {
            Map<String, NamedVarInt64RangeList> regions = chromRegions.get(chromosome.getName());
            RefinedIntBuckets buckets = chromosomeTree.getTag(chromosome);
            if (regions == null || buckets == null) {
                continue;
            }

            // pointer -> position of the variants that can be tested
            TLongIntMap testedVariants = new TLongIntHashMap();
            GTBReader reader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(pFieldLabel, "SOURCE@FILE_ID"));
            // Reading is limited to this chromosome's record range, so tell() yields the same
            // pointers that the region lists hold.
            reader.limit(buckets.getRecordIndexRange());
            reader.seek(0);
            Variant variant;
            while ((variant = reader.read()) != null) {
                Double p = (Double) variant.getProperty(pFieldLabel);
                // The p-value must lie in (0, 1] and the variant needs a SOURCE@FILE_ID; p = 0,
                // null and NaN all fail, while p = 1 passes.
                if (p != null && p > 0 && p <= 1 && variant.getProperty("SOURCE@FILE_ID") != null) {
                    // tell() is already past the record just read, so minus one is that record's
                    // pointer.
                    testedVariants.put(reader.tell() - 1, variant.getPosition());
                }
            }
            reader.close();

            List<RegionStatSum> genes = new List<>();
            for (NamedVarInt64RangeList region : regions.values()) {
                VarInt64RangeList pointers = new VarInt64RangeList();
                // Start and end are the smallest and largest positions of the tested variants, not
                // the annotated gene bounds; positions 1200, 900 and 1500 give 900 to 1500. The
                // sentinels never survive, because empty genes are skipped.
                int start = Integer.MAX_VALUE;
                int end = -1;
                TLongIterator iterator = region.iterator();
                while (iterator.hasNext()) {
                    long pointer = iterator.next();
                    if (testedVariants.containsKey(pointer)) {
                        pointers.add(pointer);
                        start = Math.min(start, testedVariants.get(pointer));
                        end = Math.max(end, testedVariants.get(pointer));
                    }
                }
                if (pointers.size() == 0) {
                    continue;
                }
                // The pointers are sorted because they are gathered in the region's own iteration
                // order.
                pointers.sort();

                // The region name is parsed as an integer and looked up in the symbol map to get
                // the gene symbol.
                String symbol = geneSymbolIDMap.valueOf(Integer.parseInt(region.getName()));
                RegionStatSum gene = new RegionStatSum(symbol, geneSymbEnsgMap.get(symbol), Double.NaN);
                gene.setVarRangeList(pointers);
                // The variant count covers only tested variants, so it can be smaller than the
                // number annotated to the gene.
                gene.setTotalVarNum((int) pointers.size());
                gene.setCoordinate(chromosome.getName(), start, end);
                genes.add(gene);
            }
            chromGeneRegions.put(chromosome.getName(), genes);
        }
        return chromGeneRegions;
    }

    /**
     * ECS and GATES over the gene's LD blocks, on copies of the block variants (both tests renumber
     * or sort the lists they are given), and their CCT combination.
     */
    private void testGene(RegionStatSum gene, List<LDBlockMatrixStatSum> blocks, boolean calcEHE) throws Exception {
        List<FMatrixRMaj> ldMatrices = new List<>();
        List<List<VarStatSum>> ecsLists = new List<>();
        List<List<VarStatSum>> gatesLists = new List<>();
        // Each entry maps a block index to the indexes of this gene's variants inside that block.
        for (Map.Entry<Integer, TIntSet> entry : gene.getVarBlockIndexMap().entrySet()) {
            LDBlockMatrixStatSum block = blocks.get(entry.getKey());
            ldMatrices.add(block.getVarLDMatrix());
            int[] indexes = entry.getValue().toArray();
            // Sorting removes the dependence on the hash set's iteration order, so every run
            // passes the variants in ascending index order.
            Arrays.sort(indexes);
            List<VarStatSum> ecsList = new List<>();
            List<VarStatSum> gatesList = new List<>();
            for (int index : indexes) {
                VarStatSum var = block.getVarStatSumList().get(index);
                // Blocks are shared by all genes on the chromosome, so giving each test its own
                // copy keeps the block's VarStatSum objects unchanged for the next gene.
                ecsList.add(copyOf(var));
                gatesList.add(copyOf(var));
            }
            ecsLists.add(ecsList);
            gatesLists.add(gatesList);
        }

        RegionStatSum ecs = GeneAssocProcessor.INSTANCE.pValueECS(ldMatrices, ecsLists, 2.0, calcEHE);
        // The GATES p-value comes back in the ECS p-value field of the returned result, and it is
        // capped at 1 when stored.
        double gatesP = GeneAssocProcessor.INSTANCE.pValueGATES(ldMatrices, gatesLists).getEcsP();
        gene.setEcsP(ecs.getEcsP());
        gene.setGatesP(Math.min(gatesP, 1));
        gene.seteH2(ecs.geteH2());
        gene.seteH2Var(ecs.geteH2Var());
        // CCT combines the ECS and GATES p-values, in that order, with null passed for the second
        // argument.
        gene.setCctP(CCT.calculate(new DoubleList(new double[]{gene.getEcsP(), gene.getGatesP()}), null));
    }

    private static VarStatSum copyOf(VarStatSum var) {
        // Only pValue and ldMatrixID are passed to the new object; effectiveSampleSizes is
        // assigned by reference, so the copy and the original share it.
        VarStatSum copy = new VarStatSum(var.pValue, var.ldMatrixID);
        copy.effectiveSampleSizes = var.effectiveSampleSizes;
        return copy;
    }

    private void writeGeneTable(List<RegionStatSum> genes, boolean calcEHE) throws Exception {
        // The field order fixes the CCF column layout; the two EHE fields exist only when calcEHE
        // is set, so readers must check for them.
        FieldGroupMetas fieldMetas = new FieldGroupMetas()
                .addField("Region@SymbolID", FieldType.string)
                .addField("Region@EnsemblID", FieldType.string)
                .addField("Region@Chromosome", FieldType.string)
                .addField("Region@Start", FieldType.varInt32)
                .addField("Region@End", FieldType.varInt32)
                .addField("Region@VarNum", FieldType.varInt32)
                .addField("Region@VarIndex", FieldType.varInt64RangeList)
                .addField("Assoc@ECSP", FieldType.float64)
                .addField("Assoc@GATESP", FieldType.float64)
                .addField("Assoc@CCTP", FieldType.float64)
                .addField("Assoc@CCT_FDR", FieldType.float64);
        if (calcEHE) {
            fieldMetas.addField("Assoc@EHE", FieldType.float64).addField("Assoc@EHE.Var", FieldType.float64);
        }
        IFieldCollection fields = fieldMetas.asUnmodifiable();

        // the same table as text, without the variant pointers
        WriterStream tsv = new WriterStream(FileUtils.changeExtension(outputFile, "tsv", "ccf"), WriterStream.Option.DEFAULT);
        tsv.writeChar("RegionID\tEnsemblID\tChromosome\tStartPosition\tEndPosition\t#Var\tECS.P\tGATES.P\tCCT.P\tCCT.FDR" + (calcEHE ? "\teH2\teH2.SE\n" : "\n"));

        CCFWriter writer = CCFWriter.setOutput(outputFile).addFields(fields).instance();
        // One record is reused for every gene; each field is set again on every pass, so no values
        // from the previous gene remain.
        IRecord record = new Record(fields);
        for (RegionStatSum gene : genes) {
            record.set("Region@SymbolID", gene.getName());
            record.set("Region@EnsemblID", gene.getID());
            record.set("Region@Chromosome", gene.getChromosome());
            record.set("Region@Start", gene.getStart());
            record.set("Region@End", gene.getEnd());
            record.set("Region@VarNum", gene.getTotalVarNum());
            record.set("Region@VarIndex", gene.getVarRangeList());
            record.set("Assoc@ECSP", gene.getEcsP());
            record.set("Assoc@GATESP", gene.getGatesP());
            record.set("Assoc@CCTP", gene.getCctP());
            record.set("Assoc@CCT_FDR", gene.getCctFDR());
            // %.3g keeps three significant digits, so 0.0000123 prints as 1.23e-05 and 0.0123 as
            // 0.0123.
            tsv.writeChar(String.format("%s\t%s\t%s\t%d\t%d\t%d\t%.3g\t%.3g\t%.3g\t%.3g", gene.getName(), gene.getID() == null ? "." : gene.getID(),
                    gene.getChromosome(), gene.getStart(), gene.getEnd(), gene.getTotalVarNum(), gene.getEcsP(), gene.getGatesP(), gene.getCctP(), gene.getCctFDR()));
            if (calcEHE) {
                record.set("Assoc@EHE", gene.geteH2());
                record.set("Assoc@EHE.Var", gene.geteH2Var());
                // A variance of 0.0004 is printed as a standard error of 0.0200.
                tsv.writeChar(String.format("\t%.3g\t%.3g", gene.geteH2(), Math.sqrt(gene.geteH2Var())));
            }
            // The newline is written only after the optional EHE columns, so each gene stays on
            // one line.
            tsv.write('\n');
            writer.write(record);
        }
        writer.close();
        tsv.close();
    }
}
