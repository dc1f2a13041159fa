/*
 * Runs gene-set association tests against phenotypes and covariates of all loaded individuals,
 * with Rserve doing the change-point model fitting. compareMutationFreq encodes each subject's
 * phenotype and copies its covariates, then submits one CalculateEffectThresholdThread per gene
 * set to a thread pool. Those tasks add result rows to a shared queue, which is written as a
 * tab-separated table once the pool is closed. calculateEffectThreshold, with its two helpers,
 * sends one data set to R, builds a data frame and null formula there, and reads back the
 * threshold and effect statistics.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.progressbar.ProgressBar;
import edu.ixlaza.pmglab.stat.LogisticRegression;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Rserve host and port that each submitted task uses to open its R connection.
 */
public class GeneNetworkExplorer {
    private final Logger logger = LoggerFactory.getLogger("Gene Network Explorer");
    String rHost;
    int rPort;

    String mutationCountField;
    String mutationScoreCountField;

    /**
     * Resolves the host name once and stores it with the port for later tasks.
     */
    public GeneNetworkExplorer(InetSocketAddress address) {
        this.rHost = address.getHostName();
        this.rPort = address.getPort();
    }

    public static void main(String[] args) {
        GeneNetworkExplorer geneNetworkExplorer = new GeneNetworkExplorer(null);

        String inputFilePath = "/media/analyst/data2/java/kgga/resources/module.txt.gz";
        String outputFilePath = "/media/analyst/data2/java/kgga/resources/module.mat";
    }


    /**
     * Encodes phenotypes and covariates for every subject, runs one task per gene set of at most
     * 200 regions, and writes the shared result queue to outputFile.
     */
    public void compareMutationFreq(List<CalcRegionSet> regions, File outputFile, int threadNum, IndexableSet<String> geneSymbolMap) throws Exception {
        IntList caseIDsInGTB = new IntList();
        IntList controlIDsInGTB = new IntList();

        int subjectNum = GlobalPedIndividuals.size();
        double[] phenotypes = new double[subjectNum];
        double[][] covariables;

        boolean addIntercept = false;

        covariables = new double[phenotypes.length][];

        // Only phenotype column 0 is checked and read for every subject.
        boolean isBinaryPhenotype = GlobalPedIndividuals.isBinaryPhenotypes(0);
        IndexableSet<Double> labels = new LinkedSet<>();

        // Collects the distinct phenotype values and reinserts them in ascending order, so a
        // label's index is its rank.
        if (isBinaryPhenotype) {
            for (int i = 0; i < subjectNum; i++) {
                double phenotype = ((double[]) GlobalPedIndividuals.get(i, "phenotype"))[0];
                labels.add(phenotype);
            }

            List<Double> labelsSorted = new List<>();
            for (int i = 0; i < labels.size(); i++) {
                labelsSorted.add(labels.valueOf(i));
            }

            labelsSorted.sort(Comparator.comparingDouble(aDouble -> aDouble));
            labels.clear();
            for (int i = 0; i < labelsSorted.size(); i++) {
                labels.add(labelsSorted.fastGet(i));
            }
            labelsSorted.clear();
        }

        IndexableSet<String> logInfosIG = new LinkedSet<>();
        for (int i = 0; i < subjectNum; i++) {
            double phenotype = ((double[]) GlobalPedIndividuals.get(i, "phenotype"))[0];

            if (isBinaryPhenotype) {
                // Binary phenotypes become the rank of their value, e.g. labels {1.0, 2.0} map 1.0
                // to 0 and 2.0 to 1.
                phenotypes[i] = labels.indexOf(phenotype);

                switch ((int) phenotypes[i]) {
                    case 0:
                        controlIDsInGTB.add(i);
                        break;
                    case 1:
                        caseIDsInGTB.add(i);
                        break;
                    // Subjects whose value ranks third or higher keep that rank as phenotype but
                    // join neither ID list.
                    default:
                }
            } else {
                phenotypes[i] = phenotype;
            }


            double[] vars = (double[]) GlobalPedIndividuals.get(i, "covarTraits");
            // Each subject gets its own copy of its covariate row, so tasks never share the stored
            // arrays.
            covariables[i] = Arrays.copyOf(vars, vars.length);
        }

        IntList caseControlSubjectIDSet = new IntList(caseIDsInGTB.size() + controlIDsInGTB.size());
        caseControlSubjectIDSet.addAll(caseIDsInGTB);
        caseControlSubjectIDSet.addAll(controlIDsInGTB);

        // start test for module
        logger.info("Compare mutations in gene sets ...");
        // A concurrent queue because pool threads add rows to it in parallel; the header is queued
        // before any task starts, so it is written first.
        ConcurrentLinkedQueue<Bytes[]> geneSetAssocResults = new ConcurrentLinkedQueue<>();
        geneSetAssocResults.add(new Bytes[]{
                new Bytes("SetName"), new Bytes("URL"), new Bytes("Estimate"), new Bytes("SE"), new Bytes("Z"), new Bytes("P"), new Bytes("P_permutation"), new Bytes("CutoffScore"), new Bytes("CutoffGeneNum"), new Bytes("Genes")});

        ProgressBar bar = new ProgressBar.Builder().setTextRenderer("Gene-set based association analyses", "sets").setInitialMax(regions.size()).build();

        // start the threads
        ThreadQueue threadPool = new ThreadQueue(threadNum);
        int count = 0;
        for (CalcRegionSet geneSet : regions) {
            // Sets with more than 200 regions are skipped, but the bar still advances so its total
            // stays equal to regions.size().
            if (geneSet.regions.size() > 200) {
                bar.step(1);
                continue;
            }

            // build the regionAssociation
            CalculateEffectThresholdThread task = new CalculateEffectThresholdThread(
                    this.rHost,
                    this.rPort,
                    phenotypes,
                    covariables,
                    geneSetAssocResults,
                    subjectNum,
                    isBinaryPhenotype,
                    geneSymbolMap,
                    bar
            );

            // Each task gets its own gene set while sharing the phenotype, covariate and result
            // objects with all other tasks.
            task.updateGeneSet(geneSet);
            threadPool.addTask(task);
            count++;
        }
        // The output file is written only after the pool is closed and the bar finished.
        threadPool.close();
        bar.close();


        // write to local path
        WriterStream writer = new WriterStream(outputFile, WriterStream.Option.DEFAULT);
        for (Bytes[] graphResult : geneSetAssocResults) {
            // Null rows are skipped rather than written.
            if (graphResult == null) continue;

            // Every field, the last one included, is followed by a tab before the newline.
            for (Bytes byteCode : graphResult) {
                writer.write(byteCode);
                writer.write('\t');
            }
            writer.write('\n');
        }
        writer.close();

        logger.info("The gene set association p values are saved in {}", outputFile.getCanonicalPath());
    }

    /**
     * Fits a logistic model of phenotypes on covariables and returns {p-value, coefficient, SE}
     * for coefficient index 1, or null when fitting throws IllegalArgumentException.
     */
    private double[] calculateEffectLogistic(double[] phenotypes,
                                             double[][] covariables) throws Exception {

        LogisticRegression lr = new LogisticRegression();
        lr.setX(covariables);
        lr.setY(phenotypes);
        double p;
        try {
            lr.fitLM();
        } catch (IllegalArgumentException ex) {
            // the Singular Matrix exception
            return null;
        }
        // the first parameter is the association parameters
        p = lr.getCoefPValue(1);
        double[] res = new double[]{
                p,
                lr.getCoef(1), lr.getSE()[1]
        };
        // the first parameter is the intercept, the second parameter is the association
        return res;
    }

    /**
     * Column 0 of covariables is the change-point variable x, and columns 1..m-1 become covariates
     * z1..; returns {threshold, threshold p, effect size, effect SE, effect p}, or null on an
     * Rserve or conversion error.
     */
    public static double[] calculateEffectThreshold(RConnection conn, double[] phenotypes, double[][] covariables, String cutoffType) throws Exception {

        try {
            // Reads only row 0 for the width, so an empty outer array fails here and every row
            // must be as wide as row 0.
            int m = covariables[0].length;
            if (m == 0) {
                throw new IllegalArgumentException("Invalid input dimensions");
            }

            // 1. send the covariables to R as data frame df
            buildCovariablesDataFrame(conn, covariables);
            // y is attached after the data frame is built so the formula names y, x and z1.. all
            // resolve inside df.
            conn.assign("y", phenotypes);
            conn.eval("df$y <- y");

            boolean debug = false;
            if (debug) {
                BufferedWriter debugOut = new BufferedWriter(new FileWriter("debug.txt"));
                debugOut.write("y\tx");
                for (int j = 1; j < covariables[0].length; j++) {
                    debugOut.write("\tz" + j);
                }
                debugOut.write('\n');
                for (int i = 0; i < phenotypes.length; i++) {
                    debugOut.write(String.valueOf(phenotypes[i]));
                    for (int j = 0; j < covariables[i].length; j++) {
                        debugOut.write("\t" + covariables[i][j]);
                    }
                    debugOut.write('\n');
                }
                debugOut.close();
            }

            // Passes m - 1 so the z names match those created by buildCovariablesDataFrame.
            String formulaNull = buildFormula(m - 1);

            // The first formulaNull argument goes to the test, the second to the fitted model;
            // cutoffType is spliced into both calls as the change-point type.
            String cmd = String.format(
                    "test_result <- chngpt.test(formula.null = %s, formula.chngpt = ~x, data = df, " +
                            "family = 'binomial', type = '" + cutoffType + "', p.val.method = 'MC', verbose = FALSE);" +
                            " final_model <- chngptm(formula.1 = %s, formula.2 = ~x, family = 'binomial', data = df, type = '" + cutoffType + "');" +
                            " summ <- summary(final_model); threshold <- test_result$chngpt; threshold_p <- test_result$p.value;" +
                            " m <- dim(summ$coefficients)[1]; if(dim(summ$coefficients)[2]>1) { effect_size <- summ$coefficients[m,1]; effect_se <- summ$coefficients[m,2]; effect_p <- summ$coefficients[m,3]; } else { effect_size <- summ$coefficients[m]; effect_se <- NA; effect_p <- NA; }", formulaNull, formulaNull);

            // One eval runs test and fit, leaving threshold, threshold_p, effect_size, effect_se
            // and effect_p as R variables that are read back one at a time.
            conn.eval(cmd);
            // return the threshold and its p, then the effect size, se and p
            return new double[]{conn.eval("threshold").asDouble(), conn.eval("threshold_p").asDouble(), conn.eval("effect_size").asDouble(), conn.eval("effect_se").asDouble(), conn.eval("effect_p").asDouble()};
        } catch (RserveException | REXPMismatchException e) {
            // Connection and conversion failures are logged and turned into a null result for the
            // caller to handle.
            e.printStackTrace();
            return null;
        } catch (REngineException e) {
            // RserveException extends REngineException, so it must be caught first; any other
            // engine error is rethrown unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends each covariate column to R as its own vector, then combines them into the data frame
     * df.
     */
    private static void buildCovariablesDataFrame(RConnection conn, double[][] covariables) throws REngineException {
        // Build data frame
        int n = covariables.length;
        int m = covariables[0].length;

        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = covariables[i][0];
        }
        conn.assign("x", x);

        // For m = 3 the evaluated command is "df <- data.frame(x = x, z1 = z1, z2 = z2)".
        StringBuilder dfBuilder = new StringBuilder("df <- data.frame(x = x");
        for (int j = 1; j < m; j++) {
            double[] z = new double[n];
            for (int i = 0; i < n; i++) {
                z[i] = covariables[i][j];
            }
            String varName = "z" + j;
            conn.assign(varName, z);
            dfBuilder.append(", ").append(varName).append(" = ").append(varName);
        }
        dfBuilder.append(")");
        conn.eval(dfBuilder.toString());
    }


    /**
     * Builds the null-model formula over z1..zcovarCount, e.g. 2 gives "y ~ z1 + z2", and 0 gives
     * the intercept-only "y ~ 1".
     */
    private static String buildFormula(int covarCount) {
        if (covarCount == 0) return "y ~ 1";

        StringBuilder sb = new StringBuilder("y ~ ");
        for (int i = 1; i <= covarCount; i++) {
            sb.append("z").append(i);
            if (i < covarCount) sb.append(" + ");
        }
        return sb.toString();
    }
}
