/*
 * Holds standalone entry points and helpers that work on variant annotation and genotype files.
 * main1 copies a tab-separated variant table, keeping rows whose genotype counts pass fixed
 * thresholds. main chains three executor stages: annotation-base generation, LD pruning and TSV
 * export. main4 uses the remaining helpers in order: take one gene's annotated variants, keep
 * those a fixed-weight logistic score favours, match them by position to genotype-file variants,
 * derive case and control allele frequencies, and draw simulated alleles. main0 looks up one
 * chromosome position in a GTB file and prints what is read from there.
 */
package edu.ixlaza.pmglab.kgga;

import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.annotation.Var2RegionMapper;
import edu.ixlaza.pmglab.ccf.filter.FoundAction;
import edu.ixlaza.pmglab.ccf.filter.NotFoundAction;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.command.task.LDPruningTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.io.InputPhenotypeFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.stat.LogisticRegression;
import edu.ixlaza.pmglab.stat.Summary;

import gnu.trove.iterator.TLongIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

public class Test {

    public static void main3(String[] args) {
    }

    /**
     * Copies the header, then writes only records that are not on chromosome "X", have more than
     * 10 alt-homozygous calls, alternate allele frequency above 0.01 and more ref-homozygous than
     * alt-homozygous calls.
     */
    public static void main1(String[] args) throws IOException {
        String inputPath = "/home/user/gpu/data/projects/ukb/test/variants.hg38.tsv.gz";

        TextReader reader = TextReader.setInput(inputPath).instance();

        String outputPath = "/home/user/gpu/data/projects/ukb/test/variants.hg38.tsv.txt";
        File writeName = new File(outputPath);
        List<String> names = new List<>(reader.getHeader());

        // createNewFile only creates the file when it is absent; the FileWriter below truncates an
        // existing file anyway.
        writeName.createNewFile();

        int colNum = names.size();

        try (
                FileWriter writer = new FileWriter(writeName);
                BufferedWriter out = new BufferedWriter(writer)
        ) {
            // The header is tab-joined in the same column order that each kept record is written
            // in below.
            out.write(names.get(0));


            for (int i = 1; i < colNum; i++) {
                out.write('\t');
                out.write(names.get(i));
            }
            out.write('\n');


            TextRecord record = null;
            while ((record = reader.read()) != null) {
                String chrom = record.get("CHROM").toString();
                // Only the exact string "X" is skipped, so a value such as "chrX" passes through.
                if (chrom.equals("X")) continue;

                int count = record.get("GTYSUM@AltHomGtyNum_ALL").toInt();
                int count1 = record.get("GTYSUM@RefHomGtyNum_ALL").toInt();
                int count2 = record.get("GTYSUM@HetGtyNum_ALL").toInt();
                // Alternate allele frequency is alt alleles over all alleles: 20 alt-hom, 70
                // ref-hom and 10 het give (40+10)/(2*100)=0.25. The numerator is summed as int,
                // then the division is done in double.
                double af =  2 * count + count2;
                af = af / (2 * (count + count1 + count2));

                // When all three counts are zero, af is NaN, but the record is dropped anyway
                // because count > 10 fails first.
                if (count >10 && af >0.01 && count1 > count) {
                    out.write(record.get(names.get(0)).toString());
                    for (int i = 1; i < colNum; i++) {
                        out.write('\t');
                        out.write(record.get(names.get(i)).toString());
                    }
                    out.write('\n');
                }
            }
        }

        reader.close();
    }


    public static void main2(String[] args) throws IOException {
    }

    /**
     * Reads gene regions from a CCF file in the grandparent folder of the given GTB file. For each
     * region it reads the variants behind its pointers. It returns the variants of the first
     * region with more than 60 of them, or null when no region has that many.
     */
    public static List<Variant> getMapVariants(File file) throws IOException {
        Var2RegionMapper mapper = new Var2RegionMapper();
        GTBManager manager = new GTBManager(file);
        File geneAnnotationFile = FileUtils.getSubFile(file.getParentFile().getParentFile(), "/AssignVar2GeneTask/genes.annot.hg38.ccf");
        Map<String, GenomeRegion> geneRegionMap = mapper.readAssignedVarPointersOfGenes(geneAnnotationFile);

        List<GenomeRegion> geneRegions = new List<>(geneRegionMap.values());
        // Regions are scanned in start-pointer order, with end pointer breaking ties, so the
        // region chosen does not depend on map iteration order.
        geneRegions.sort(Comparator.comparingLong(GenomeRegion::getStartPointer).thenComparingLong(GenomeRegion::getEndPointer));


        LongList pointersAnnotFile = new LongList();
        int geneNum = geneRegions.size();
        GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, true));
        List<Variant> variantsTmp = new List<>();
        for (int i = 0; i < geneNum; i++) {
            GenomeRegion gene = geneRegions.get(i);
            VarInt64RangeList pb = gene.getOutcomeVarPointers();
            if (pb == null){
                continue;
            }
            TLongIterator pbIters = pb.iterator();
            // The pointer buffer is shared across regions and must be emptied before each one.
            pointersAnnotFile.clear();

            while(pbIters.hasNext()){
                long pointer = pbIters.next();
                pointersAnnotFile.add(pointer);
            }
            if (pointersAnnotFile.isEmpty()) continue;
            // Sorting makes the seeks move forward through the GTB file.
            pointersAnnotFile.sort();

            int size = pointersAnnotFile.size();
            variantsTmp.clear();
            for (int m = 0; m < size; m++) {
                // 先从注释 GTB 文件中获取变异
                annotReader.seek(pointersAnnotFile.get(m));
                Variant annotVariant = annotReader.read();
                variantsTmp.add(annotVariant);
            }
            // A region with 61 variants is returned; one with exactly 60 is passed over and its
            // list is cleared for the next region.
            if (variantsTmp.size() > 60) {
                return variantsTmp;
            }
        }
        return null;
    }

    /**
     * 将注释文件中的点分值较高的点作为目标变异，构造对应的正例
     */
    public static List<Variant> getTargetVariants(List<Variant> annotVars, String[] metas) {
        // Fixed coefficients: intercept log(0.05), and log(5) for each standardised feature, so
        // each feature standard deviation above the mean multiplies the odds by 5.
        LogisticRegression logisticRegression = new LogisticRegression();
        double[] coef = new double[metas.length+1];
        coef[0] = Math.log(0.05); //截距（intercept）设置为log(0.05)
        for (int i = 0; i < metas.length; i++) {
            coef[i+1] = Math.log(5);
        }
        logisticRegression.setCoef(coef);
        double[] y = new double[annotVars.size()];
        double[] mean = new double[metas.length];
        double[] sd = new double[metas.length];
        double[] tmp = new double[annotVars.size()];
        List<Variant> result = new List<>();
        // First pass: per feature, NaN values are replaced by 0 and the mean and sd are taken over
        // all variants. Values are read as float here and as double in the second pass.
        for (int j = 0; j < metas.length; j++) {
            for (int i = 0; i < annotVars.size(); i++) {
                double num = ((Number)annotVars.get(i).getProperty(metas[j])).floatValue();
                num = Double.isNaN(num) ? 0 : num;
                tmp[i] = num;
            }
            mean[j] = Summary.mean(tmp);
            sd[j] = Summary.sd(tmp);
        }
        for (int i = 0; i < annotVars.size(); i++) {
            Variant var = annotVars.get(i);
            // Element 0 is the constant 1 that pairs with the intercept coefficient.
            double[] metaInfo = new double[metas.length+1];
            metaInfo[0] = 1;
            for (int j = 0; j < metas.length; j++) {
                double num = ((Number)var.getProperty(metas[j])).doubleValue();
                num = Double.isNaN(num) ? 0 : num;
                // Each feature becomes a z-score using the first pass's mean and sd.
                metaInfo[j+1] = (num - mean[j]) / sd[j];
            }
            // If getGivenProbability is the logistic of coef·x, p exceeds 0.5 only when the sum of
            // z-scores is above ln20/ln5, about 1.86. With all z-scores at 0, p is about 0.048.
            y[i] = logisticRegression.getGivenProbability(metaInfo);
            // Selected variants keep their input order, which the position merge in the helpers
            // below relies on.
            if (y[i] > 0.5) {
                result.add(var);
            }
        }
        return result;
    }


    /**
     * Merge walk over two lists that must both be sorted ascending by position. It returns the
     * genotype-side variant of each match. Only positions are compared, not chromosome or alleles.
     * Equal positions advance both sides, so annotation positions [10,10] against genotype [10]
     * give one match.
     */
    public static List<Variant> getSamePositionVariants(List<Variant> annotVars, List<Variant> gtyVars) {
        List<Variant> result = new List<>();
        int i = 0, j = 0;
        while (i < annotVars.size() && j < gtyVars.size()) {
            Variant annotVar = annotVars.get(i);
            Variant gtyVar = gtyVars.get(j);
            if (annotVar.getPosition() == gtyVar.getPosition()) {
                result.add(gtyVar);
                i++;
                j++;
            } else if (annotVar.getPosition() < gtyVar.getPosition()) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }

    /**
     * Same walk as getSamePositionVariants but it keeps the annotation-side variant. For the same
     * inputs, the two results line up index by index.
     */
    public static List<Variant> getSamePositionVariantsAnno(List<Variant> annotVars, List<Variant> gtyVars) {
        List<Variant> result = new List<>();
        int i = 0, j = 0;
        while (i < annotVars.size() && j < gtyVars.size()) {
            Variant annotVar = annotVars.get(i);
            Variant gtyVar = gtyVars.get(j);
            if (annotVar.getPosition() == gtyVar.getPosition()) {
                result.add(annotVar);
                i++;
                j++;
            } else if (annotVar.getPosition() < gtyVar.getPosition()) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }

    /**
     * par is the per-variant share, groupPar/size. Control frequency is par/((OR-1)(1-par)). The
     * case frequency follows from the odds ratio: p1 = OR·p0/(1+(OR-1)·p0). With groupPar 0.3, OR
     * 2 and size 3: par 0.1, control 0.111, case 0.2. The array is returned as {case, control}. OR
     * equal to 1 gives an infinite control frequency, and size 0 gives non-finite values.
     */
    public static double[] getCaseAndControlAlleleFreq(float groupPar, float OR, int size) {
        // 计算在对照组和病例组中的等位基因频率
        float par = groupPar / size;
        float controlAf =  1 / (((OR - 1) * (1 - par)) / par); // 对照组的等位基因频率
        float caseAF = OR * controlAf / (1 + (OR - 1) * controlAf); // 病例组的等位基因频率
        return new double[]{caseAF, controlAf};
    }

    /**
     * 从两行基因型代码中随机采样。
     * @param genotypeCodes 输入的二维整数数组，存储基因型代码。
     * @param numColumnsToSample 需要采样的次数。
     * @return 返回长度为 numColumnsToSample 的数组，每个元素是随机选取的行和列处的基因型代码。
     */
    public static int[] sampleAndSumGenotypes(int[][] genotypeCodes, int numColumnsToSample) {
        // Draws with replacement from rows 0 and 1 only. The column range comes from row 0, so row
        // 1 must be at least as long. An empty row 0 makes nextInt throw, and a sample count of 0
        // returns an empty array. The generator is unseeded, so results differ between calls.
        int numCols = genotypeCodes[0].length; // 获取列数
        Random random = new Random();
        int[] columnSums = new int[numColumnsToSample]; //记录每次抽取的基因型



        for (int j = 0; j < numColumnsToSample; j++) {
            int randomCol = random.nextInt(numCols); // 在两行中随机选择一列
            int randomRow = random.nextInt(2);
            columnSums[j] = genotypeCodes[randomRow][randomCol];
        }

        return columnSums;
    }

    /**
     * Inputs are a remote hg19 VCF with a PED phenotype file, and the local MAF range is
     * restricted to 0.05–0.5. Results go under the ./test1 workspace.
     */
    public static void main(String[] args) throws IOException {
        GeneralIOOptions ioOptions = new GeneralIOOptions();
        VCFQualityControlOptions vcfQualityControlOptions = new VCFQualityControlOptions();

        try {
            ioOptions.inputGTYFiles.add(
                    new VariantFileMeta("https://data.example/resource/kgg/kgga/example/assoc.hg19.vcf.gz", InputType.VCF, RefGenomeVersion.hg19));
            ioOptions.phenoFileSet = new InputPhenotypeFileSet("https://data.example/resource/kgg/kgga/example/assoc.ped");
            ioOptions.localMaf = new FloatInterval(0.05f, 0.5f);

            File workspace = new File("./test1");
            int threadNum = 4;
            Executor workflow = new Executor();


            Utility.addTrack(workflow, workspace);

            // The workflow is passed in, and the work is carried out by the execute call that
            // follows. The returned manager's file is only used after that run.
            GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(ioOptions, vcfQualityControlOptions, workflow, workspace);

            workflow.execute();
            // Clearing tasks keeps later execute calls from running earlier stages again.
            workflow.clearTasks();

            // The generated annotation base file is stored on the workflow under this name before
            // the pruning stage is added.
            workflow.setParam("AnnotationBaseVariantSet", annotationBasedGTB.getFile());

            LDPruneOptions ldPruneOptions = new LDPruneOptions();
            // Pairs with r² above 0.1 are pruned.
            ldPruneOptions.pruneR2 = 0.1f;
            workflow.addTask(new LDPruningTask(ldPruneOptions, null, workspace, true, threadNum));
            workflow.execute();
            workflow.clearTasks();

            workflow.addTask(new OutputVariants2TSVTask(workspace, threadNum));

            workflow.execute();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    public static void main4(String[] args) throws IOException {
        Var2RegionMapper mapper = new Var2RegionMapper();
        File annoteFile = new File("/Volumes/SSD/kggaTest/mcvs_WES_1218/AppendMutationSubjectIDTask/variants.annot.hg38.gtb");
        List<Variant> annotVars = getMapVariants(annoteFile);

        String[] metas = new String[]{"conservation@CpG", "conservation@priPhCons", "conservationGeneFeature@verPhCons", "conservationGeneFeature@priPhyloP",
                "conservationGeneFeature@verPhyloP", "conservation::GerpN", "conservation::GC", "conservation::fitCons_all", "IntegrativeScore::cadd_phred" ,
                "IntegrativeScore::fathmm_xf", "conservation::GerpS"};



        // The first and last annotation variants give the position window; genotype variants
        // outside it are dropped below.
        Chromosome chr = annotVars.get(0).getChromosome();
        int start = annotVars.get(0).getPosition();
        int end = annotVars.get(annotVars.size()-1).getPosition();

        List<Variant> targetVariants = getTargetVariants(annotVars, metas);
        File gtyFile = new File("/Volumes/SSD/kggaTest/mcvs_WES_1218/GenerateAnnotationBaseTask0/variants.annot.gty.this.hg38.gtb");
        GTBManager gtyManager = new GTBManager(gtyFile);
        GTBReader gtyReader = new GTBReader(gtyManager);


        RefinedIntBuckets buckets = gtyManager.getIndexer().getTag(chr);

        // The reader is limited to the record range indexed for that chromosome.
        gtyReader.limit(buckets.getRecordIndexRange());


        List<Variant> gtyVariants = new List<>();

        Variant gtyVar = null;
        // Reading stops at the first variant past the window, which relies on positions ascending
        // within the chromosome.
        while ((gtyVar = gtyReader.read()) != null) {
            if (gtyVar.getPosition() >= start && gtyVar.getPosition() <= end) {
                gtyVariants.add(gtyVar);
            } else if (gtyVar.getPosition() > end) {
                break;
            }
        }
        List<Variant> samePositionGTYVariants =  getSamePositionVariants(targetVariants, gtyVariants);

        List<Variant> samePositionAnnotVariants =  getSamePositionVariantsAnno(targetVariants, gtyVariants);
        // Individuals in the first half are treated as cases and those in the second half as
        // controls.
        int simulationIndividual = 10000;

        float par = 0.3f, OR = 2;
        // The size passed is the number of matched variants, so par becomes 0.3 divided by that
        // count.
        double[] caseAndControlAlleleFreq = getCaseAndControlAlleleFreq(par, OR, samePositionAnnotVariants.size());


        double[][] genotypes = new double[simulationIndividual][samePositionGTYVariants.size()];
        double[] genoX = new double[simulationIndividual];
        int caseNum = 0, controlNum = 0;
        double caseAF = caseAndControlAlleleFreq[0], controlAF = caseAndControlAlleleFreq[1];
        Random random = new Random(42);
        // Each individual gets two allele draws, so genoX ranges from 0 to 2. caseNum and
        // controlNum count alternate alleles, not people. With caseAF 0.2, about 5000·2·0.2 = 2000
        // are expected. The fixed seed 42 makes runs repeatable.
        for (int i = 0; i < simulationIndividual; i++) {
            for (int j = 0; j < 2; j++) {
                if (i < simulationIndividual / 2) {
                    if (random.nextDouble() < caseAF) {
                        genoX[i] += 1;
                        caseNum++;
                    }
                } else {
                    if (random.nextDouble() < controlAF) {
                        genoX[i] += 1;
                        controlNum++;
                    }
                }
            }
        }
        System.out.println(caseNum+"__"+controlNum);
    }

    /**
     * Looks up position 48465239 on chr13 through a GTBFilter. A pointer of -1 means nothing was
     * found. Otherwise a separate reader seeks to the pointer and prints each variant that reads()
     * returns.
     */
    public static void main0(String[] args) throws Exception {
        GTBManager manager = new GTBManager("/home/user/MyJava/idea/kgga/resources/conservation/VarNoteDB_ES_Conservation_Aggregation.hg38.gtb");
        GTBReader reader = new GTBReader(manager);
        GTBFilter filter = new GTBFilter(new GTBReaderOption(manager, false, false));
        filter.find(Chromosome.get("chr13"), 48465239);
        long pointer = filter.filter(FoundAction.MOVE_NEXT, NotFoundAction.MOVE_TO_TRY);
        if (pointer != -1) {
            reader.seek(pointer);
            for (Variant variant : reader.reads()) {
                System.out.println(variant);
            }
        } else {
            System.out.println("Not found");
        }
        filter.close();
    }
}
