/*
 * Computes pairwise r² linkage disequilibrium among the K variants with the smallest "Assoc@CCT_P"
 * in the GTB file that the context holds under "AnnotationBaseVariantSet". All variants are read
 * into memory and sorted ascending by that p value. The upper triangle of r² values is then
 * filled, and genotypes are loaded from each variant's source file when the variant has none. The
 * triangle is printed, put into the context as "LDCalculator", and the input fingerprint is added
 * to the tracker.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

public class LDCalculatorTask implements ITask {
    File outputFile;
    GeneralIOOptions generalIOOptions;
    /**
     * With K = 10, row i of the triangle holds K-i-1 values (9, 8, … 0), so 45 pairs are stored in
     * all.
     */
    private final int K = 10;
    float[][] ldTriangle = new float[K][];

    public LDCalculatorTask(GeneralIOOptions generalIOOptions, File outputFile, boolean makeDir) {
        if (makeDir) {
            outputFile = FileUtils.getSubFile(outputFile, this.getClass().getSimpleName());
            outputFile.mkdirs();
        }
        // The path is the annotation file name inside the directory chosen above.
        this.outputFile = FileUtils.getSubFile(outputFile, InputOutputFileSet.getAnnotationFileName());
        this.generalIOOptions = generalIOOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        ITrack track = context.getTracker();
        // The context value is cast to File, so it must have been stored as a File.
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        // Always computed, so "LDCalculator" is put into the context.
        {
            // 读取 GTB 文件集合
            GTBManager manager = new GTBManager(inputFile);
            // 创建读取器
            GTBReader reader = new GTBReader(manager);
            List<Variant> variants = new List<>();
            while (reader.hasNext()) {
                variants.add(reader.read());
            }
            // 按 CCT p 值进行排序
            variants.sort(Comparator.comparingDouble(value -> (double)value.getProperty("Assoc@CCT_P")));
            for (int i = 0; i < K; ++i) {
                // The row is allocated at full length even when fewer than K variants exist; rows
                // and cells past the variant count keep 0.0f.
                ldTriangle[i] = new float[K - i - 1];
                // The upper bound min(K, size) keeps j inside the list. When i ≥ size, j starts at
                // size or beyond, so the loop body never runs.
                for (int j = i + 1; j < Math.min(K, variants.size()); ++j) {
                    Variant variant0 = variants.fastGet(i);
                    Variant variant1 = variants.fastGet(j);
                    // The loading is lazy, so variant i is only filled on its first pairing; later
                    // calls see non-empty genotypes and return at once.
                    loadGenotypesIfMissing(variant0);
                    loadGenotypesIfMissing(variant1);

                    // Compute the LD coefficients between the i-th and j-th SNPs.
                    IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                    // Column j-i-1 maps j=i+1 to column 0; for example, i=2 and j=5 land in
                    // ldTriangle[2][2].
                    ldTriangle[i][j - i - 1] = (Float) record.get("R^2");
                }
            }

            // 打印输出结果
            for (int i = 0; i < K; ++i) {
                // Prints one tab-separated row per i; the last row is empty, so only a line break
                // is printed.
                for (int j = 0; j < K - i - 1; j ++) {
                    System.out.print(ldTriangle[i][j] + "\t");
                }
                System.out.println();
            }

            // 放入上下文
            context.put("LDCalculator", ldTriangle);

            // 添加入 Track 库
            track.add(this.getClass().getName(), digest(inputFile));
            SetupApplication.GlobalLogger.info("Completed calculation of top {} LD coefficients.", K);
            reader.close();
        }
    }

    private void loadGenotypesIfMissing(Variant variant) throws IOException {
        // These are the positions of the training-set UIDs among the global pedigree individuals;
        // they are recomputed on every call, even when the genotypes are already present.
        IntList subjectIDs = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(generalIOOptions.phenoFileSet.trainUIDs);
        if (variant.getGenotypes() == null || variant.getGenotypes().size() == 0) {
            // The variant carries its source GTB path and record position as properties. The
            // record read at that position supplies the genotypes, cut down to the training
            // subjects.
            String fileId = (String) variant.getProperty("SOURCE@FILE_ID");
            long pointer = (long) variant.getProperty("SOURCE@FILE_POINTER");
            // 从源文件中按指针读取基因型
            try (GTBReader reader = new GTBReader(fileId)) {
                reader.seek(pointer);
                Variant gtyVariant = reader.read();
                variant.setGenotypes(gtyVariant.getGenotypes().subGenotypes(subjectIDs));
            }
        }
    }


    private String digest(File inputFile) throws IOException {
        // Uses the same path|length|lastModified layout as the digest in CollectGTBTask, but
        // without a meta hash.
        return inputFile.getCanonicalPath() + '|' + inputFile.length() + '|' + inputFile.lastModified();
    }

}
