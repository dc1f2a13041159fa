/*
 * Finds PubMed papers that mention each selected gene together with the configured phenotype
 * keywords, and records them next to the gene results. It reads the result files listed in the
 * context under "MutationCountRegressionTaskOutput", loads each one into a TNBRegressionResultSet,
 * and searches NCBI once per distinct gene. The hits are counted back into every result set, the
 * sets are ranked, and each one gets a "PubMedIDs" column. The search must finish before the sort,
 * because the ranking uses the hit counts that countHitPaper fills in. A one-element hasFailed
 * array lets the search report a failure back to execute.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.analysis.TNBRegressionResultSet;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.internet.NCBIRetriever;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.setting.PubMedFieldsSet;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PubMedSearchTask implements ITask {
    final File outputFolder;
    final PubMedFieldsSet pubmedMining;

    /**
     * When makeDir is true, the output goes into a subfolder named after the class, e.g.
     * outputDir/PubMedSearchTask, which is created if needed.
     */
    public PubMedSearchTask(File outputDir, boolean makeDir, PubMedFieldsSet pubmedMining) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFolder = outputDir;
        this.pubmedMining = pubmedMining;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        context.getTracker();
        CommandOptions options = (CommandOptions) context.cast(CommandOptions.class);
        // This unchecked cast expects the list of files written by the regression step; each file
        // yields one result set below.
        List<File> inputFiles = (List<File>) context.cast("MutationCountRegressionTaskOutput");
        Boolean updatedGeneSet = (Boolean) context.cast("UpdatedBaseGeneSet");

        // A null setting or null keywords ends the task before any file is read or any query is
        // sent.
        if (pubmedMining == null) {
            return;
        }

        String[] phenotypeTerms = pubmedMining.getKeywords();
        if (phenotypeTerms == null) {
            return;
        }

        boolean[] hasFailed = {false};

        SetupApplication.GlobalLogger.info("Retrieving papers co-mentioning the gene and phenotypes in PubMed database.");

        List<TNBRegressionResultSet> resultSets = new List<>();
        for (File fileSource : inputFiles) {
            String fileName = fileSource.getName();
            // This keeps everything before the last dot, so "a.b.txt" gives the output
            // "a.b.pubmed.xls". A name with no dot makes substring(0, -1) throw.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            String outputPrefix = this.outputFolder + File.separator + fileName + ".pubmed.xls";
            File outputFile = new File(outputPrefix);
            TNBRegressionResultSet resultSet = new TNBRegressionResultSet(fileSource, outputFile);
            // The data must be loaded here, because pubmedSearch reads each set's selected genes.
            resultSet.readData();
            resultSets.add(resultSet);
        }

        if (!resultSets.isEmpty()) {
            String fieldType = pubmedMining.getField();
            // The field is wrapped in brackets and each '+' becomes "%20", e.g. "x+y" gives
            // "[x%20y]".
            fieldType = "[" + fieldType + "]";
            fieldType = fieldType.replaceAll("\\+", "%20");
            Map<String, String[]> genePubMedIDs = pubmedSearch(fieldType, resultSets, phenotypeTerms, hasFailed);
            // The sets are ranked by ascending MLFC. Near-ties then fall back, in turn, to the
            // descending number of genes with hits, the total hit papers, and the significant
            // genes.
            resultSets.sort((o1, o2) -> {
                int rank = Double.compare(o1.MLFC, o2.MLFC);
                // MLFC values closer than 0.03 count as ties
                if (Math.abs(o1.MLFC - o2.MLFC) < 3e-2) {
                    rank = 0;
                }

                if (rank == 0) {
                    rank = o2.getGeneNumWithHitPaper() - o1.getGeneNumWithHitPaper();
                }

                if (rank == 0) {
                    rank = o2.getHitPaperNum() - o1.getHitPaperNum();
                }

                if (rank == 0) {
                    rank = o2.getSigGeneNum() - o1.getSigGeneNum();
                }
                return rank;
            });

            // Every set gets the same gene-to-IDs map, and only the top-ranked set is named in the
            // log.
            resultSets.get(0).appendOneColumn2ExcelFile("PubMedIDs", genePubMedIDs);
            SetupApplication.GlobalLogger.info("The gene-prioritization results are saved in {}", resultSets.get(0).toString());

            for (int i = 1; i < resultSets.size(); i++) {
                resultSets.get(i).appendOneColumn2ExcelFile("PubMedIDs", genePubMedIDs);
            }
        }

        if (!hasFailed[0]) {
        }
    }

    /**
     * The result maps each gene with at least one hit to its PubMed IDs, and countHitPaper has
     * already been applied to every set on return.
     */
    public Map<String, String[]> pubmedSearch(String fieldType, List<TNBRegressionResultSet> resultSets, String[] phenotypeTerms, boolean[] hasFailed) throws Exception {
        List<String> dl = new List<>(Arrays.asList(phenotypeTerms));
        // A fixed list of generic molecular terms is passed unchanged with every gene's query.
        List<String> filter = new List<>();
        filter.add("gene");
        filter.add("genes");
        filter.add("mRNA");
        filter.add("protein");
        filter.add("proteins");
        filter.add("transcription");
        filter.add("transcript");
        filter.add("transcripts");
        filter.add("expressed");
        filter.add("expression");
        filter.add("expressions");
        filter.add("locus");
        filter.add("loci");
        filter.add("SNP");

        List<String> geneNames = new List<>();

        // The union of the selected genes across all sets means a gene shared by several files is
        // queried only once.
        Set<String> allGenes = new HashSet<>();
        for (int i = 0; i < resultSets.size(); i++) {
            allGenes.addAll(resultSets.get(i).getSelectedGenes().keySet());
        }

        Map<String, String[]> genePubMedIDs = new THashMap<>();
        for (String gene : allGenes) {
            // One list is reused so that each query carries exactly one gene.
            geneNames.clear();
            geneNames.add(gene);
            // The success flag is fresh for each gene, so each call reports only its own outcome.
            boolean[] succeeded = {true};
            String[] ids = NCBIRetriever.pubMedIDESearch(fieldType, dl, geneNames, filter, 3, succeeded);
            if (ids != null && ids.length > 0) {
                // Genes with no IDs get no entry. Spaces in a gene key become semicolons, e.g. "A
                // B" is stored as "A;B".
                genePubMedIDs.put(gene.replaceAll(" ", ";"), ids);
            }
            if (!succeeded[0]) {
                // A single failed query marks the whole run as failed, but the remaining genes are
                // still searched.
                hasFailed[0] = true;
            }
        }
        // This fills the per-set hit counts that the sort in execute depends on.
        for (int i = 0; i < resultSets.size(); i++) {
            resultSets.get(i).countHitPaper(genePubMedIDs);
        }

        return genePubMedIDs;
    }


    /**
     * Builds a change-detection string from the input file's canonical path, size and modification
     * time, plus the same three values for each field's output file and the --pubmed-mining option
     * value.
     */
    public String digest(File inputFile, String[] weightedMutationScoreCountFields, CommandOptions options) throws IOException {
        StringBuilder fileInfor = new StringBuilder();

        for (String weightedMutationScoreCountField : weightedMutationScoreCountFields) {
            // Only the text after the last colon is used, e.g. "w:burden" gives
            // outputFolder/burden.prioritizedGenes.PubMed.txt. With no colon, the whole field name
            // is used.
            String outputPrefix = this.outputFolder.toString() + File.separator + weightedMutationScoreCountField.substring(weightedMutationScoreCountField.lastIndexOf(":") + 1) + ".";

            File file = new File(outputPrefix + "prioritizedGenes.PubMed.txt");
            // A file that does not exist still contributes: java.io.File reports 0 for both its
            // length and its modification time.
            fileInfor.append(file.getCanonicalPath());
            fileInfor.append(file.length());
            fileInfor.append(file.lastModified());
        }

        String[] phenotypeTerms = (String[]) options.value("--pubmed-mining");

        StringBuilder sb = new StringBuilder();
        sb
                .append(inputFile.getCanonicalPath())
                .append("|").append(inputFile.length())
                .append("|").append(inputFile.lastModified())
                .append("|").append(fileInfor.toString())
                .append("|").append(phenotypeTerms);
        return sb.toString();
    }
}
