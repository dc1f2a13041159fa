/*
 * Builds a table of genes and gene sub-regions, each row pointing to the variants that fall inside
 * it, from the current annotated variant set. The constructors fix the output path and,
 * optionally, read a candidate gene list. `execute` takes the variant file and the update flag
 * from the shared `Context`, then rebuilds the table only when the variants changed, the output is
 * missing or the tracker lacks the digest. Rows go to a CCF file through one reused record, with
 * the candidate list, when present, dropping genes not on it. The `UpdatedBaseGeneSet` flag is
 * left in the context for later tasks.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.setting.OrderSeparator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class AssignVar2GeneTask implements ITask {
    final File outputFile;
    AnnotationOptions annotationOptions;
    IndexableSet<String> candidateGenes;
    LiveFile candidateGeneFile;
    int threadNum;
    /**
     * Only the first constructor overwrites this, so an instance from the second constructor
     * always keeps sub-region types. That instance also has no candidate list, so it writes every
     * gene.
     */
    boolean considerRegionType = true;

    public AssignVar2GeneTask(AnnotationOptions annotationOptions,
                              File outputDir,
                              LiveFile candidateGeneFile,
                              boolean considerRegionType,
                              boolean makeDir,
                              int threadNum) throws IOException {
        // 构造路径
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        // The file name is fixed, so two tasks given the same directory with `makeDir` false write
        // to the same file.
        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), "genes.annot.hg38.ccf"));
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;

        if (candidateGeneFile != null) {
            // The list is read once here rather than per run, so edits to the file after
            // construction are not seen by `execute`. They still change the digest, because it
            // uses the file's modify time and length.
            this.candidateGenes = readCandidateGenes(candidateGeneFile);
            this.candidateGeneFile = candidateGeneFile;
        }

        this.considerRegionType = considerRegionType;
    }

    /**
     * Keeps only the first column of each line, split by `OrderSeparator`. Collecting into an
     * `IndexableSet` means a symbol listed twice is kept once.
     */
    private IndexableSet<String> readCandidateGenes(LiveFile file) throws IOException {
        IndexableSet<String> idSet = new LinkedSet<>();

        try (ReaderStream fs = file.openAsText()) {
            CustomSeparator separator = new CustomSeparator(new OrderSeparator());
            Bytes line;

            while ((line = fs.readline()) != null) {
                List<Bytes> row = separator.accept(line);
                idSet.add(row.fastGet(0).toString());
            }
        }

        return idSet;
    }

    public AssignVar2GeneTask(AnnotationOptions annotationOptions,
                              File outputDir,
                              boolean makeDir,
                              int threadNum) {
        // 构造路径
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), "genes.annot.hg38.ccf"));
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        // 获取变量
        ITrack track = context.getTracker();
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        // An upstream task that never set the flag is treated as "variants unchanged".
        if (updatedVariantSet == null) updatedVariantSet = false;

        // 构造唯一码
        String code = this.digest(inputFile, this.outputFile);

        IndexableSet<String> geneSymbolIDMap = null;

        // Any one of the three conditions forces a full rebuild. Otherwise the else branch only
        // passes the gene-set flag along.
        if (updatedVariantSet || !this.outputFile.exists() || !track.contains(code)) {
            boolean needFilterGene = false;
            if (candidateGenes != null) {
                needFilterGene = true;
                // A numeric-id-to-symbol index that an earlier task must have put in the context.
                // It is needed because region keys carry ids, while the candidate file lists
                // symbols.
                geneSymbolIDMap = (IndexableSet<String>) context.cast("geneSymbolIDMap");
            }
            SetupApplication.GlobalLogger.info("Assign variants into genes ...");

            // 将变异位点读取到本地
            GTBManager manager = new GTBManager(inputFile);
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

            // 将变异位点配置到基因区间中
            Map<String, Map<String, NamedVarInt64RangeList>> chromRegions = Utility.assignVariant2GeneRegions(threadNum, manager, chromosomeTree, considerRegionType);

            // 输出文件的字段
            IFieldCollection fields = new FieldGroupMetas()
                    .addField("Basic@SymbolID", FieldType.varInt32)
                    .addField("Basic@GeneSubRegionTypeID", FieldType.varInt32)
                    .addField("Basic@Chromosome", FieldType.chromosome)
                    .addField("Basic@Start", FieldType.varInt32)
                    .addField("Basic@End", FieldType.varInt32)
                    .addField("Basic@OutcomeVarPointers", FieldType.varInt64RangeList)
                    .addField("Basic@ExplainVarPointers", FieldType.varInt64RangeList)
                    .asUnmodifiable();

            // 初始化
            CCFWriter writer = CCFWriter.setOutput(this.outputFile).addFields(fields).instance();

            // 打印结果总数
            int geneNum = 0;
            // One shared empty list fills both pointer fields whenever there is nothing to point
            // to.
            VarInt64RangeList empty = new VarInt64RangeList();

            // 初始化写缓存
            IRecord iRecord = new Record(fields);
            // Keys from `assignVariant2GeneRegions` are "symbolId#subRegionTypeId", or just
            // "symbolId". For example, "1523#3" splits into ["1523","3"], while "1523" gives
            // ["1523"] and takes the -99999999 sub-region id below.
            String delimiter = "#";
            for (String chromName : chromRegions.keySet()) {
                Map<String, NamedVarInt64RangeList> chromRegionsTmp = chromRegions.get(chromName);

                // The count covers every key on the chromosome before candidate filtering, so the
                // logged total includes genes skipped further down.
                geneNum += chromRegionsTmp.size();

                for (Map.Entry<String, NamedVarInt64RangeList> entry : chromRegionsTmp.entrySet()) {
                    NamedVarInt64RangeList gr = entry.getValue();
                    if (gr != null) {
                        iRecord.set("Basic@OutcomeVarPointers", gr);
                    } else {
                        iRecord.set("Basic@OutcomeVarPointers", empty);
                    }

                    String[] items = entry.getKey().split(delimiter);

                    if (needFilterGene) {
                        // Maps the numeric id back to its symbol by index, so it can be compared
                        // with the symbols read from the candidate file.
                        String geneSymbol = geneSymbolIDMap.valueOf(Integer.parseInt(items[0]));
                        if (!candidateGenes.contains(geneSymbol)) continue;
                    }

                    iRecord.set("Basic@SymbolID", Integer.parseInt(items[0]));
                    if (items.length > 1) {
                        iRecord.set("Basic@GeneSubRegionTypeID", Integer.parseInt(items[1]));
                    } else {
                        iRecord.set("Basic@GeneSubRegionTypeID", -99999999);
                    }

                    iRecord.set("Basic@Chromosome", Chromosome.get(chromName));
                    // Start and End are written as -1 and ExplainVarPointers as empty. This table
                    // carries only gene ids and the variants each region contains.
                    iRecord.set("Basic@Start", -1);
                    iRecord.set("Basic@End", -1);
                    iRecord.set("Basic@ExplainVarPointers", empty);
                    writer.write(iRecord);
                }
            }
            // 关闭输出流
            writer.close();
            SetupApplication.GlobalLogger.info("{} gene regions are assigned are generated.", geneNum);

            // 更新track
            track.add(this.getClass().getName(), this.digest(inputFile, this.outputFile));
            // 更新标签
            context.put("UpdatedBaseGeneSet", true);
        } else {
            // 沿用已有的基因集更新标签
            Boolean updatedGeneSet = (Boolean) context.cast("UpdatedBaseGeneSet");
            // On reuse, the previous task's gene-set flag is copied through, with null treated as
            // false. A change made earlier in the pipeline is therefore not hidden from later
            // tasks.
            if (updatedGeneSet != null && updatedGeneSet) {
                context.put("UpdatedBaseGeneSet", true);
            } else {
                context.put("UpdatedBaseGeneSet", false);
            }
        }
    }

    /**
     * Gathers everything that should force a rebuild into one code: gene databases, candidate file
     * identity, the region-type switch, the paths, sizes and times of both files, and the three
     * distance settings.
     */
    private String digest(File inputFile, File outputFile) throws IOException {
        List<DatabaseDescription> databaseDescriptions = this.annotationOptions.geneDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }

        // 添加candidateGene信息
        if (candidateGeneFile != null) {
            // Path, modify time and length are joined with no separator between them.
            dbCodes.append(candidateGeneFile.getPath()).append(candidateGeneFile.lastModifyTime()).append(candidateGeneFile.length());
        }

        dbCodes.append(considerRegionType);

        // The output file's length and modify time are part of the code. This is why `execute`
        // computes the digest again after writing before adding it to the tracker. A code taken
        // before the write would not match on the next run.
        return ITrack.digest(inputFile.getCanonicalPath(), inputFile.length(), inputFile.lastModified(),
                outputFile.getCanonicalPath(), outputFile.length(), outputFile.lastModified(),
                this.annotationOptions.upstreamDis, this.annotationOptions.downstreamDis, this.annotationOptions.splicingDis,
                dbCodes.toString());
    }

}
