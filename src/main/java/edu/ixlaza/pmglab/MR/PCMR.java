/*
 * Fits a two-level mixture model to per-variant exposure and outcome effect estimates, then runs
 * the tests built on that fit. exec copies an Input, fills default update flags from the model
 * number, calls pleiClassify (which hands intact inputs to pleiClassifyIntact) and then
 * testCausal, which refits with the dominant gamma pinned at 0 to get a likelihood-ratio p-value.
 * The result classes form one inheritance chain, and each constructor copies its base through
 * copyTo, so cEst, testCausal_bootstrap and testCorPlei each extend the same Output. cEst and
 * testCausal_bootstrap push refits to a ThreadQueue and read their result grids only after await.
 * D_HVP, dom_prob and dicernalbe_prob are static and hold the values of the latest bootstrap run;
 * main shows the order the steps need: initEst, exec, plot, cEst, testCausal_bootstrap,
 * testCorPlei.
 */
package edu.ixlaza.pmglab.MR;

import edu.ixlaza.pmglab.MR.MDArray.Array1D;
import edu.ixlaza.pmglab.MR.MDArray.Array2D;
import edu.ixlaza.pmglab.MR.MDArray.Array3D;
import edu.ixlaza.pmglab.MR.tools.R;
import edu.ixlaza.pmglab.MR.tools.Utils;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.plot.BasicPainter;
import edu.ixlaza.pmglab.plot.ScatterPlotter;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well44497b;
import org.apache.commons.math3.util.FastMath;

/**
 *
 * PCMR implements a joint mixture model to identify pleiotropic variants,
 * making causal inference based on a corrected inverse variance weighted (IVW) PCMR estimate.
 * <br>
 * PCMR is composed of 3 modules:
 * <ul>
 *  <li><b>initEst</b>:
 *      Initial estimate for parameters sigma2 and rho. The parameter sigma2
 *      measures the variances of measurement errorSample for gamma and b and rho
 *      measures the covariance between beta_ex and beta_out.
 *  </li>
 *  <li>
 *      <b>pleiClassify</b>: Implements the joint mixture model and utilized the EM algorithm to achieve statistical inference.
 *      Identifies systemic pleiotropic gamma from horizontal pleiotropic bInit and outputs the group posterior probabilities for
 *      PCMR outlier detection.
 *  </li>
 *  <li>
 *      <b>testCausal</b>: Performs likelihood ratio tests and statistical inference for the PCMR estimate
 *      after removing the outliers identified from PCMR. The most dominant systemic pleiotropic group (non-pleitropic)
 *      is labelled by the highest weight in the estimated mixture fraction.
 *  </li>
 * </ul>
 * <p>
 * PCMR could output four model results by passing different models to MR analysis.
 * <ul>
 * <li>  me1: for internally-free PCMR model with systemic multiple-exposure pleiotropy    </li>
 * <li>  me2: intact PCMR model with systemic multiple-exposure pleiotropy and subclusters of RAPS  </li>
 * <li>  se1: unified PCMR model with systemic single-exposure pleiotropy                                </li>
 * <li>  se2: for intact unified PCMR model with systemic single-exposure pleiotropy     </li>
 * </ul>
 * <p>
 */
public class PCMR {
    /**
     * Returns the text inside the first pair of double quotes, or the input unchanged when no
     * closed pair exists. For example "\"beta_hat_1\"" gives beta_hat_1, and a"b"c gives b. The
     * lazy group stops at the nearest closing quote, so only the first quoted span is kept.
     */
    static String EraseDoubleQuotation(String str) {
        String regex = "\"(.*?)\"";

        // 使用Pattern
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(str);

        // find() looks for the first match only; a cell with no quotes skips the assignment and
        // keeps its original text.
        if (matcher.find()) {
            str = matcher.group(1);
        }

        return str;
    }

    /**
     * Read IV values from a csv file.
     *
     * @param sValueFileName columns: snp, beta_hat_1, ... , beta_hat_2, ...
     */

    static Map<String, List<Double>> readIVValues(String sValueFileName, String[] groupNames) {
        // Builds one list per requested group name, each holding that column's values in file row
        // order, so all lists share row indexes. The header decides the columns: its cells have
        // their quotes stripped and are matched case-insensitively. Each group name must appear in
        // the header, because an absent name leaves mapIdx without that key and unboxing the
        // lookup fails. Data rows are split on bare commas with no quote stripping, so every
        // selected cell must parse with Double.valueOf as it stands.
        Map<String, List<Double>> ret = new HashMap<String, List<Double>>();

        try (BufferedReader br = new BufferedReader(new FileReader(sValueFileName))) {
            String sLine;
            String[] values;
            sLine = br.readLine();
            // 标题行 判断groupNames对应哪一列
            values = sLine.split(",");
            for (int i = 0; i < values.length; i++) {
                values[i] = EraseDoubleQuotation(values[i]);
            }
            // Maps each group name to its header column; the inner break keeps the leftmost column
            // when a header name repeats.
            Map<String, Integer> mapIdx = new HashMap<>();

            for (String s : groupNames) {
                for (int i = 0; i < values.length; i++) {
                    if (s.equalsIgnoreCase(values[i])) {
                        mapIdx.put(s, i);
                        break;
                    }
                }
            }
            // 初始化
            for (String s : groupNames) {
                // Every group gets a list before any row is read, so a file with only a header
                // returns empty lists rather than absent keys.
                ret.put(s, new ArrayList<>());
            }
            while ((sLine = br.readLine()) != null) {
                values = sLine.split(",");
                for (String groupName : groupNames) {
                    int n = mapIdx.get(groupName);
                    Double val = Double.valueOf(values[n]);
                    ret.get(groupName).add(val);
                }
            }
        } catch (IOException e) {
            // An IOException is printed and the lists filled so far are returned, so a caller can
            // receive shorter lists without any exception.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs the full pipeline on two fixed CSV inputs. The first file feeds initEst and later
     * supplies the reference outcome columns for cEst; the second supplies the variants fitted by
     * exec. The casts after steps 3 to 5 hold because cEst, testCausal_bootstrap and testCorPlei
     * each return a deeper subclass of Output.
     */
    public static void main(String... args) {
        // variants -> IVs
        String causalGeneFile1 = "D:/prj/pcmr/mr/data/initEst.csv";
        String causalGeneFile2 = "D:/prj/pcmr/mr/data/IVs.csv";
        // The order of these names fixes how the lists are used below: indexes 0 to 3 are exposure
        // beta, exposure se, outcome beta and outcome se. Both files must contain all five
        // columns, because readIVValues looks up every name.
        String[] groupNames = new String[]{"beta_hat_1", "seb1", "beta_hat_2", "seb2", "p_value",};

        Map<String, List<Double>> X_clump = readIVValues(causalGeneFile2, groupNames);
        SetupApplication.GlobalLogger.info("{} variants are retained for analysis after preprocess.", X_clump.get(groupNames[0]).size());
        Map<String, List<Double>> X_clump1 = readIVValues(causalGeneFile1, groupNames);
        SetupApplication.GlobalLogger.info("{} variants are retained for analysis after preprocess.", X_clump1.get(groupNames[0]).size());

        //1. initEst:
        InitOutput init = PCMR.initEst(
                new Array1D(X_clump1.get(groupNames[0])),
                new Array1D(X_clump1.get(groupNames[1])),
                new Array1D(X_clump1.get(groupNames[2])),
                new Array1D(X_clump1.get(groupNames[3]))
        );
        SetupApplication.GlobalLogger.info(init.toString());
        //2. pleiClassify:
        PCMR.Input input = new PCMR.Input();
        input.beta_ex = new Array1D(X_clump.get(groupNames[0]));
        input.beta_ex_se = new Array1D(X_clump.get(groupNames[1]));
        input.beta_out = new Array1D(X_clump.get(groupNames[2]));
        input.beta_out_se = new Array1D(X_clump.get(groupNames[3]));
        // Two gamma groups with model 1 flags and the intact variance, which includes rho. The
        // sigma2 from initEst seeds the fit, so its two entries match num_b, which keeps its
        // default of 2.
        input.num_gamma = 2;
        input.model = 1;
        input.isIntact = true;
        input.rho = init.rho;
        input.sigma2 = init.sigma2.dup();
        PCMR.Output result_random = PCMR.exec(input);
        SetupApplication.GlobalLogger.info("model fit: gamma={}\tpi_gamma={}", result_random.gamma, result_random.pi_gamma);
        // 3. Plot
        java.io.File outputDir = new java.io.File("./Actinobacteria_AN_pcmr");

        // plot only reads the fitted Output; 490 by 300 is the page size handed to ScatterPlotter.
        plot(result_random, 490, 300, outputDir + "/IVScatterPlots1.pdf");

        FileUtils.getSubFile(outputDir, "../OutputVariants2TSVTask/" + InputOutputFileSet.getOutputFileName());
        //3. cEst:
        PCMR.CEstInput cEstInput = new PCMR.CEstInput();
        cEstInput.result = result_random;
        cEstInput.ref_beta_outcome = new Array1D(X_clump1.get("beta_hat_2"));
        cEstInput.ref_se_outcome = new Array1D(X_clump1.get("seb2"));
        // samples中抽 sample_boot 个样本用于c的估计，再重复 samples 次。
        cEstInput.samples = 10;
        // 10 blocks of 30: cEst runs 300 bootstrap refits, each block of 30 sharing one draw of
        // reference rows, and derives one chi-square statistic per block.
        cEstInput.sample_boot = 30;
        cEstInput.cores = 6;


        // The same pool serves cEst and testCausal_bootstrap; each of them awaits its own tasks
        // before reading their results.
        ThreadQueue threadPool = new ThreadQueue(cEstInput.cores);
        result_random = PCMR.cEst(cEstInput, threadPool, 10L);

        SetupApplication.GlobalLogger.info("Heterogeneity test: c={}, c_sd={}", String.format("%.5g", ((PCMR.CEstOutput) result_random).c), String.format("%.5g", ((PCMR.CEstOutput) result_random).c_sd));
        //4. testCausal_bootstrap:
        result_random = PCMR.testCausal_bootstrap((PCMR.CEstOutput) result_random, 100, threadPool, 1);

        // D_HVP and dicernalbe_prob are read from the class, since testCausal_bootstrap stores
        // them in static fields rather than on the returned instance.
        SetupApplication.GlobalLogger.info("Bootstrap: D_HVP={}", String.format("%.5g", PCMR.TestCausalBootstrapOutput.D_HVP));
        SetupApplication.GlobalLogger.info("Bootstrap: dicernalbe_prob={}", String.format("%.5g", PCMR.TestCausalBootstrapOutput.dicernalbe_prob));
        //5. testCorPlei
        result_random = PCMR.testCorPlei((PCMR.TestCausalBootstrapOutput) result_random);

        SetupApplication.GlobalLogger.info("CHVPTest={} CHVPTestRange={}", String.format("%.5g", ((PCMR.TestCorPleiOutput) result_random).CHVPTest), ((PCMR.TestCorPleiOutput) result_random).CHVPTestRange);

        SetupApplication.GlobalLogger.info("Bootstrap cluster p values: cluster1 {}, {}(permutation); cluster2 {}, {}(permutation)",
                String.format("%.5g", ((PCMR.TestCausalBootstrapOutput) result_random).getBootstrap().pMin), String.format("%.5g", ((PCMR.TestCausalBootstrapOutput) result_random).getBootstrap().pMinPermut),
                String.format("%.5g", ((PCMR.TestCausalBootstrapOutput) result_random).getBootstrap().pMax), String.format("%.5g", ((PCMR.TestCausalBootstrapOutput) result_random).getBootstrap().pMaxPermut));
    }

    /**
     * Initial estimate of sigma2 and rho.
     */
    public static InitOutput initEst(Array1D beta_ex, Array1D beta_ex_se, Array1D beta_out, Array1D beta_out_se) {
        // Fits a restricted non-intact model: one gamma held at 0, b held at 0, and two pleiotropy
        // classes whose first variance stays at its start of 0 while the second variance and all
        // mixture weights are re-estimated. The fitted sigma2 pair is returned as the start for
        // later fits. rho is R.cov of the per-variant z-scores beta/se and is computed apart from
        // the fit.
        PCMR.Input input = new PCMR.Input();
        input.beta_ex = beta_ex;
        input.beta_ex_se = beta_ex_se;
        input.beta_out = beta_out;
        input.beta_out_se = beta_out_se;
        // Not intact, so pleiClassify takes the closed-form gamma path and rho, left at 0, never
        // enters the variance.
        input.isIntact = false;
        input.num_gamma = 1;
        input.num_b = 2;
        input.gamma = Array1D.parseVectori(0.0);
        input.b = 0.0;
        input.sigma2 = Array1D.parseVectori(0.0, 0.0);

        // Four flags are true here (one pi_gamma, two pi_b, the second sigma2), so the AIC inside
        // this fit is 2·(4 − 2) − 2·LH_sum, that is 4 minus twice the log-likelihood.
        ParamUpdate paramUpdate = new ParamUpdate();
        paramUpdate.gamma = R.rep(false, 1);
        paramUpdate.pi_gamma = R.rep(true, 1);
        paramUpdate.b = R.rep(false, 1);
        paramUpdate.pi_b = R.rep(true, 2);
        paramUpdate.gSigma2 = R.rep(false, 1);
        paramUpdate.sigma2 = new boolean[]{false, true};
        input.paraUpdate = paramUpdate;

        PCMR.Output res = PCMR.exec(input);

        // z-scores of the exposure and outcome associations
        double[] x = new double[beta_ex.length()];
        // beta_ex and beta_out must have the same length, because the loop bound comes from
        // beta_ex alone and indexes both.
        double[] y = new double[beta_out.length()];
        for (int i = 0; i < beta_ex.length(); i++) {
            x[i] = beta_ex.get(i) / beta_ex_se.get(i);
            y[i] = beta_out.get(i) / beta_out_se.get(i);
        }
        double rho = R.cov(x, y);
        return new InitOutput(res.sigma2.dup(), rho);
    }


    /**
     * Carries the starting variances and rho from initEst to the main fit; main copies sigma2 into
     * Input.sigma2 and rho into Input.rho.
     */
    public static class InitOutput implements Serializable {
        public Array1D sigma2; // 进行后续估计的初始值
        public double rho;

        InitOutput() {
        }

        public InitOutput(Array1D sigma2, double rho) {
            this.sigma2 = sigma2.dup();
            this.rho = rho;
        }

        @Override
        public String toString() {
            return "$sigma2=" + sigma2 +
                    "\t$rho=" + rho;
        }
    }

    /**
     * Pleiotropy Classify.
     */
    public static class PleiClassifyInput implements Serializable {
        public Array1D beta_ex;   // the standard exposure-index associations
        public Array1D beta_ex_se;  // 与标准的暴露相关的标准错误
        public Array1D beta_out;
        public Array1D beta_out_se;

        /**
         * Number of causal-effect groups; it sizes gamma, pi_gamma, gSigma2 and their update
         * flags.
         */
        public int num_gamma;
        public Boolean isIntact = false;   // default value set here

        public int num_b = 2;           // the number of latent classes of pleiotropic levels

        /**
         * Read only by pleiClassifyIntact, where each variance is lowered by
         * 2·gamma·rho·se_ex·se_out.
         */
        public double rho = 0d;

        public Array1D gamma;           // the effects for systemic SEP
        /**
         * Group weights; a given vector is rescaled to sum to 1 before fitting, so only ratios
         * matter, e.g. [1, 3] becomes [0.25, 0.75].
         */
        public Array1D pi_gamma;

        /**
         * Intercept shared by every residual; null or NaN starts the fit at 0.
         */
        public Double b;

        public Array1D pi_b;
        /**
         * Added variance per pleiotropy class; null starts every class at 0.
         */
        public Array1D sigma2;
        /**
         * Upper end of the sigma2 search; null means 1e8.
         */
        public Double max_sigma2;

        /**
         * Per-group variance scaled by beta_ex squared inside each variance; null starts every
         * group at 0.
         */
        public Array1D gSigma2;
        /**
         * Upper end of the gSigma2 search in the intact fit; null means 1e8, and the non-intact
         * fit treats NaN the same way.
         */
        public Double max_gSigma2;

        /**
         * Which entries the EM loop re-estimates; exec builds defaults when this is null.
         */
        public ParamUpdate paraUpdate;
        /**
         * Convergence tolerance. It is also the divisor when a closed-form denominator is 0, and
         * squared it gives the lower end and third argument of the R.optimize calls, e.g. −1e-6
         * and 1e-6 for 0.001.
         */
        public Double thres = 0.001;
        /**
         * Upper bound on EM passes.
         */
        public int maxIteration = 1000;

        public PleiClassifyInput dup() {
            PleiClassifyInput copy = new PleiClassifyInput();
            this.copyTo(copy);
            return copy;
        }

        /**
         * The four data arrays are assigned as the same objects, while the other array fields go
         * through dup(). boot and BootSample replace those data references on their copy instead
         * of writing into the arrays.
         */
        public void copyTo(PleiClassifyInput copy) {

            copy.beta_ex = this.beta_ex;
            copy.beta_ex_se = this.beta_ex_se;
            copy.beta_out = this.beta_out;
            copy.beta_out_se = this.beta_out_se;
            copy.num_gamma = this.num_gamma;
            copy.isIntact = (this.isIntact == null) ? null : this.isIntact;
            copy.num_b = num_b;
            copy.rho = this.rho;
            copy.gamma = (this.gamma == null) ? null : this.gamma.dup();
            copy.pi_gamma = (this.pi_gamma == null) ? null : this.pi_gamma.dup();
            copy.b = this.b;
            copy.pi_b = (this.pi_b == null) ? null : this.pi_b.dup();
            copy.sigma2 = (this.sigma2 == null) ? null : this.sigma2.dup();
            copy.max_sigma2 = (this.max_sigma2 == null) ? null : this.max_sigma2;
            copy.gSigma2 = (this.gSigma2 == null) ? null : this.gSigma2.dup();
            copy.max_gSigma2 = (this.max_gSigma2 == null) ? null : this.max_gSigma2;
            // paraUpdate.dup clones all six flag arrays, so each of them must be non-null once a
            // ParamUpdate is set.
            copy.paraUpdate = (this.paraUpdate == null) ? null : this.paraUpdate.dup();
            copy.thres = this.thres;
            copy.maxIteration = this.maxIteration;

        }
    }

    /**
     * Per-entry switches for the EM updates; numOfPara also counts their true entries for the AIC.
     * Only b[0] is read by the fits. sigma2 must cover num_b entries, gSigma2 num_gamma entries,
     * and pi_b num_b entries.
     */
    public static class ParamUpdate implements Serializable {
        public boolean[] gamma; // numGamma个数
        public boolean[] pi_gamma;
        public boolean[] b;
        public boolean[] pi_b;
        public boolean[] gSigma2;
        public boolean[] sigma2;

        public ParamUpdate dup() {
            ParamUpdate paramUpdateDup = new ParamUpdate();
            paramUpdateDup.gamma = this.gamma.clone();
            paramUpdateDup.pi_gamma = this.pi_gamma.clone();
            paramUpdateDup.b = this.b.clone();
            paramUpdateDup.pi_b = this.pi_b.clone();
            paramUpdateDup.gSigma2 = this.gSigma2.clone();
            paramUpdateDup.sigma2 = this.sigma2.clone();
            return paramUpdateDup;
        }
    }

    public static class Input extends PleiClassifyInput implements Serializable {
        /**
         * Picks default flags in exec: 1 and 3 estimate gSigma2, 1 and 2 estimate the second
         * sigma2; values above 4 are rejected there.
         */
        public int model = 2; // default value set here

        @Override
        public Input dup() {
            Input copy = new Input();
            super.copyTo(copy);
            copy.model = this.model;
            return copy;
        }
    }


    /**
     * Fitted parameters with per-variant results: LH holds each variant's log-likelihood term, W a
     * grid indexed [variant][gamma group][b class], and W_ind a 0/1 grid marking each variant's
     * largest posterior. paras holds the inputs the fit ran with.
     */
    public static class PleiClassifyOutput implements Serializable {
        public PleiClassifyInput paras;

        public Array1D gamma;
        public Array1D pi_gamma;
        public Double b;
        public Array1D pi_b;
        public Array1D sigma2;
        public Array1D gSigma2;

        public Array1D LH;
        public double AIC;

        public Array3D W_ind;
        public Array3D W;

        /**
         * Subclass constructors call copyTo on their base object; Java picks the overload by the
         * static parameter type, so each level copies its own fields and defers to super for the
         * rest.
         */
        protected void copyTo(PleiClassifyOutput copy) {
            copy.paras = this.paras == null ? null : this.paras.dup();
            copy.gamma = this.gamma == null ? null : this.gamma.dup();
            copy.pi_gamma = this.pi_gamma == null ? null : this.pi_gamma.dup();
            copy.b = this.b;
            copy.pi_b = this.pi_b == null ? null : this.pi_b.dup();
            copy.sigma2 = this.sigma2 == null ? null : this.sigma2.dup();
            copy.gSigma2 = this.gSigma2 == null ? null : this.gSigma2.dup();
            copy.LH = this.LH == null ? null : this.LH.dup();
            copy.AIC = this.AIC;
            copy.W_ind = this.W_ind == null ? null : this.W_ind.clone();
            copy.W = this.W == null ? null : this.W.clone();
        }
    }

    /**
     * Same fields as PleiClassifyOutput; the constructor copies a pleiClassify result so that
     * testCausal can take it.
     */
    public static class TestCausalInput extends PleiClassifyOutput implements Serializable {

        TestCausalInput() {
        }

        public TestCausalInput(PleiClassifyOutput base) {
            base.copyTo(this);
        }

        public void copyTo(TestCausalInput copy) {
            super.copyTo(copy);
        }

    }

    /**
     * Adds the causal effect, its standard error (-1 when there is more than one gamma group) and
     * the likelihood-ratio p-value.
     */
    public static class TestCausalOutput extends TestCausalInput implements Serializable {
        public double effect;
        public double se;
        public double Pvalue;

        TestCausalOutput() {
        }

        TestCausalOutput(TestCausalInput base) {
            base.copyTo(this);
        }

        public void copyTo(TestCausalOutput copy) {
            super.copyTo(copy);
            copy.effect = this.effect;
            copy.se = this.se;
            copy.Pvalue = this.Pvalue;
        }
    }

    public static class Output extends TestCausalOutput implements Serializable {

        public Output() {
        }

        public Output(TestCausalOutput base) {
            base.copyTo(this);
        }

        public void copyTo(Output copy) {
            super.copyTo(copy);
        }
    }


    /**
     * Validates the model number, works on input.dup() so that defaults land on the copy, then
     * chains pleiClassify and testCausal. Model values above 4 throw. A nonzero rho without
     * isIntact only logs a warning, and the fit then proceeds without rho.
     */
    public static Output exec(Input input) {

        if (input.rho != 0 && !input.isIntact) {
            SetupApplication.GlobalLogger.warn("The covariance of beta_ex and beta_out is not zero. Please using intact model fitting.");
        }

        if (input.model > 4) {
            SetupApplication.GlobalLogger.error("Please input parameters correctly.");
            throw new IllegalArgumentException("Please input parameters correctly.");
        }

        Input paras = input.dup();

        // Defaults apply only when no flags were supplied: every gamma, weight and b entry is
        // re-estimated, and the model number decides the variance flags. The first sigma2 class
        // stays at its start in every model, and the caller's Input keeps its null paraUpdate.
        if (paras.paraUpdate == null) {
            paras.paraUpdate = new ParamUpdate();
            paras.paraUpdate.gamma = R.rep(Boolean.TRUE, paras.num_gamma);
            paras.paraUpdate.pi_gamma = R.rep(Boolean.TRUE, paras.num_gamma);
            paras.paraUpdate.b = R.rep(Boolean.TRUE, paras.num_b);
            paras.paraUpdate.pi_b = R.rep(Boolean.TRUE, paras.num_b);
            switch (input.model) {
                case 1: // me1
                    paras.paraUpdate.gSigma2 = R.rep(true, input.num_gamma);
                    paras.paraUpdate.sigma2 = new boolean[]{false, true};
                    break;
                case 2: // me2
                    paras.paraUpdate.gSigma2 = R.rep(false, input.num_gamma);
                    paras.paraUpdate.sigma2 = new boolean[]{false, true};
                    break;
                case 3: // se1
                    paras.paraUpdate.gSigma2 = R.rep(true, input.num_gamma);
                    paras.paraUpdate.sigma2 = new boolean[]{false, false};
                    break;
                case 4: // se2
                    paras.paraUpdate.gSigma2 = R.rep(false, input.num_gamma);
                    paras.paraUpdate.sigma2 = new boolean[]{false, false};
                    break;
                default:
                    break;
            }
        }

        PleiClassifyOutput result;
        TestCausalOutput result2;

        // pleiClassify reads isIntact and rho from paras, so these Input fields choose the
        // variance form of the whole fit.
        result = pleiClassify(paras);

        // testCausal refits a null model from this result with the same flags, so its p-value
        // compares two fits of the same shape.
        result2 = testCausal(new TestCausalInput(result));

        Array1D resultGamma = result2.gamma;
        if (resultGamma.length() > 1 && FastMath.abs(resultGamma.get(0) - resultGamma.get(1)) / resultGamma.abs().min() < 0.2) {
        }

        // Wraps the test result as an Output; effect, se and Pvalue come along through
        // TestCausalOutput.copyTo.
        return new Output(result2);
    }

    /**
     * Identifies pleiotropic variants.
     */

    private static PleiClassifyOutput pleiClassify(PleiClassifyInput input) {


        // Intact inputs go to the other routine. Below, each variant i with groups j and k shares
        // the residual beta_out − gamma_j·beta_ex, offset by b, and the variance V = se_out² +
        // beta_ex²·gSigma2_j + sigma2_k.
        if (input.isIntact) {
            return pleiClassifyIntact(input);
        }

        // paras is the caller's object itself; the loop only reads it, and every estimate lives in
        // local variables that are set on the output at the end.
        PleiClassifyInput paras = input;
        int size = paras.beta_ex.length();

        // Initialization:
        Array1D gamma;
        // Without starting gammas, the starts are R.quantile values of the ratios beta_out/beta_ex
        // taken at R.seq(num_gamma)/(num_gamma + 1).
        if (paras.gamma == null) {
            double[] _div = new double[size];
            for (int i = 0; i < size; i++) {
                _div[i] = paras.beta_out.get(i) / paras.beta_ex.get(i);
            }
            gamma = Array1D.parseVectori(R.quantile(_div, new Array1D(R.seq(paras.num_gamma)).div(paras.num_gamma + 1).toArrayi()));
        } else {
            gamma = paras.gamma.dup();
        }
        Double b;
        if (paras.b == null || Double.isNaN(paras.b)) {
            b = 0.0;
        } else {
            b = paras.b;
        }
        Array1D pi_gamma;
        // Weights default to R.seq(num_gamma) scaled to sum to 1, and given weights are rescaled
        // the same way.
        if (paras.pi_gamma == null) {
            pi_gamma = Array1D.parseVectori(R.seq(paras.num_gamma));
            pi_gamma = pi_gamma.div(pi_gamma.sum());
        } else {
            pi_gamma = paras.pi_gamma.dup();
            pi_gamma = pi_gamma.div(pi_gamma.sum());
        }
        Array1D pi_b;
        if (paras.pi_b == null) {
            pi_b = Array1D.parseVectori(R.seq(paras.num_b));
            pi_b = pi_b.div(pi_b.sum());
        } else {
            pi_b = paras.pi_b.dup();
            pi_b = pi_b.div(pi_b.sum());
        }
        Array1D gSigma2;
        if (paras.gSigma2 == null) {
            gSigma2 = Array1D.parseVectori(R.rep(0, paras.num_gamma));
        } else {
            gSigma2 = paras.gSigma2.dup();
        }
        Double max_gSigma2;
        if (paras.max_gSigma2 == null || Double.isNaN(paras.max_gSigma2)) {
            // 1e8 caps the variance searches when no bound is given.
            max_gSigma2 = 100000000.0;
        } else {
            max_gSigma2 = paras.max_gSigma2;
        }
        Array1D sigma2;
        if (paras.sigma2 == null) {
            sigma2 = Array1D.parseVectori(R.rep(0, paras.num_b));
        } else {
            sigma2 = paras.sigma2.dup();
        }

        Double max_sigma2;
        if (paras.max_sigma2 == null) {
            max_sigma2 = 100000000.0;
        } else {
            max_sigma2 = paras.max_sigma2;
        }

        // Preparation for optimization:
        Array1D cup_gamma = Array1D.parseVectori(R.rep(-1000, 5));
        // Scratch buffer that each objective fills for all variants before summing, so every
        // objective call overwrites it.
        double[] density = new double[size];
        // Posteriors per group pair and variant; rebuilt at the start of each pass and read by
        // every update after it.
        double[][][] Q_jki = new double[paras.num_gamma][paras.num_b][size];
        int maxIteration = paras.maxIteration;
        for (int ii : R.intSeq(maxIteration)) {

            // Snapshots taken before this pass's updates, reordered by R.order of the weights, so
            // that the convergence test compares the same reordered positions before and after.
            Array1D gamma_b = gamma.get(R.order(pi_gamma.toArrayi()));
            Double b_b = b;
            Array1D sigma2_b = sigma2.get(R.order(pi_b.toArrayi()));
            Array1D gSigma2_b = gSigma2.get(R.order(pi_gamma.toArrayi()));

            // Update Q_jki:
            for (int i = 0; i < size; i++) {
                // Each variant's values over all j,k pairs are divided by their sum so they add to
                // 1; if every value is 0, the variant gets all zeros. The mixture weights do not
                // enter this normalization.
                double Q_sum = 0;
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int k = 0; k < paras.num_b; k++) {
                        double x = paras.beta_out.get(i) - gamma.get(j) * paras.beta_ex.get(i);
                        double mean = b;
                        double sd = FastMath.sqrt(paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k));
                        double _density = R.dnorm(x, mean, sd);
                        Q_jki[j][k][i] = _density;
                        Q_sum += _density;
                    }
                }
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int k = 0; k < paras.num_b; k++) {
                        if (Q_sum != 0) {
                            Q_jki[j][k][i] = Q_jki[j][k][i] / Q_sum;
                        } else {
                            Q_jki[j][k][i] = 0.0;
                        }
                    }
                }
            }

            // Update gamma:
            for (int j = 0; j < paras.num_gamma; j++) {
                // Closed-form gamma_j = num/den with num = Σ Q·beta_ex·(beta_out − b)/V and den =
                // Σ Q·beta_ex²/V over classes and variants, using b from the previous pass.
                // Example: one variant with Q 1, V 1, beta_ex 2, beta_out 1 and b 0 gives 2/4 =
                // 0.5. A zero den divides by thres instead, e.g. num·1000 for thres 0.001.
                double num = 0;
                double den = 0;
                for (int k = 0; k < paras.num_b; k++) {
                    for (int i = 0; i < size; i++) {
                        num += Q_jki[j][k][i] * paras.beta_ex.get(i) * (paras.beta_out.get(i) - b) / (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k));
                        den += Q_jki[j][k][i] * paras.beta_ex.get(i) * paras.beta_ex.get(i) / (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k));
                    }
                }

                if (paras.paraUpdate.gamma[j]) {
                    if (den != 0) {
                        gamma.set(j, num / den);
                    } else {
                        gamma.set(j, num / paras.thres);
                    }
                }
            }

            // Update gSigma2:
            for (int j = 0; j < paras.num_gamma; j++) {
                if (paras.paraUpdate.gSigma2[j]) {
                    int finalJ = j;
                    double finalB = b;
                    Array1D finalPi_gamma = pi_gamma;
                    Array1D finalPi_b = pi_b;
                    // Objective for gSigma2_j: minus Σ Q·log(density·pi_gamma_j·pi_b_k/Q) over
                    // classes and variants, where density is the R.dnorm value at the candidate
                    // variance. The loop values are copied into effectively final locals so the
                    // lambda can capture them.
                    Function<Double, Double> f = (gSigma3) -> {
                        double t = 0;
                        for (int k = 0; k < paras.num_b; k++) {
                            for (int i = 0; i < size; i++) {
                                double x = paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(finalJ);
                                double sd = Math.sqrt(paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma3 + sigma2.get(k));
                                density[i] = R.dnorm(x, finalB, sd);
                            }
                            for (int i = 0; i < size; i++) {
                                t += Q_jki[finalJ][k][i] * Math.log(density[i] * finalPi_gamma.get(finalJ) * finalPi_b.get(k) / Q_jki[finalJ][k][i]);
                            }
                        }
                        return -t;
                    };
                    // The new value is the minimum field of R.optimize's result over [−thres²,
                    // max_sigma2], and a negative result is then clamped to 0.
                    gSigma2.set(j, R.optimize(f, -(paras.thres) * (paras.thres), max_sigma2, (paras.thres) * (paras.thres)).minimum); // 待优化变量：gSigma2，使得对数似然最大化
                    if (gSigma2.get(j) < 0) {
                        gSigma2.set(j, 0.);
                    }
                }
            }

            // Update b:
            double num = 0;
            // Closed-form b: Σ Q·(beta_out − gamma_j·beta_ex)/V divided by Σ Q/V, using the gamma
            // and gSigma2 just updated. Only b[0] gates it, since b is a single shared value.
            double den = 0;
            for (int k = 0; k < paras.num_b; k++) {
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int i = 0; i < size; i++) {
                        num += Q_jki[j][k][i] * (paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(j)) / (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k));
                        den += Q_jki[j][k][i] / (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k));
                    }
                }
            }

            if (paras.paraUpdate.b[0]) {
                if (den != 0) {
                    b = num / den;
                } else {
                    b = num / paras.thres;
                }
            }

            // Update pi_gamma:
            for (int j = 0; j < paras.num_gamma; j++) {
                // Each flagged weight becomes the average posterior of its group: the sum of Q
                // over classes and variants divided by the variant count. Example: 10 variants
                // whose Q for group j sums to 4 give 0.4.
                if (paras.paraUpdate.pi_gamma[j]) {

                    double pi_gamma_sum_term = 0.0;

                    for (int k = 0; k < paras.num_b; k++) {
                        for (int i = 0; i < size; i++) {
                            pi_gamma_sum_term += Q_jki[j][k][i];
                        }
                    }

                    pi_gamma.set(j, pi_gamma_sum_term / size);
                }
            }

            // Update pi_b:
            for (int k = 0; k < paras.num_b; k++) {
                // Same averaging per pleiotropy class, summing Q over the gamma groups.
                if (paras.paraUpdate.pi_b[k]) {

                    double pi_b_sum_term = 0.0;

                    for (int j = 0; j < paras.num_gamma; j++) {
                        for (int i = 0; i < size; i++) {
                            pi_b_sum_term += Q_jki[j][k][i];
                        }
                    }

                    pi_b.set(k, pi_b_sum_term / size);
                }
            }

            // Update sigma2:
            for (int k = 0; k < paras.num_b; k++) {
                // sigma2_k uses the same kind of objective, varying only the class variance while
                // gamma and gSigma2 stay fixed, and is clamped at 0 as well.
                if (paras.paraUpdate.sigma2[k]) {

                    Double finalB = b;
                    int finalK = k;
                    Array1D finalPi_gamma = pi_gamma;
                    Array1D finalPi_b = pi_b;

                    Function<Double, Double> f1 = new Function<Double, Double>() {

                        @Override
                        public Double apply(Double sigma2) {

                            double t = 0;

                            for (int j = 0; j < paras.num_gamma; j++) {
                                for (int i = 0; i < size; i++) {
                                    double x = paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(j);
                                    double sd = Math.sqrt(
                                            (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2)
                                    );
                                    density[i] = R.dnorm(x, finalB, sd);
                                }

                                for (int i = 0; i < size; i++) {
                                    t += Q_jki[j][finalK][i] * Math.log(
                                            density[i] * finalPi_gamma.get(j) * finalPi_b.get(finalK) / Q_jki[j][finalK][i]
                                    );
                                }
                            }

                            return -t;
                        }

                    };

                    sigma2.set(k, R.optimize(f1, -(paras.thres) * (paras.thres), max_sigma2, (paras.thres) * (paras.thres)).minimum); // 确定sigma2
                    if (sigma2.get(k) < 0) {
                        sigma2.set(k, 0.);
                    }
                }
            }

            // Check convergence:
            if (gamma_b.sub(gamma.get(R.order(pi_gamma.toArrayi()))).abs().sum() < paras.thres
                    &&
                    FastMath.abs(b_b - b) < paras.thres
                    &&
                    sigma2_b.sub(sigma2.get(R.order(pi_b.toArrayi()))).abs().sum() < paras.thres * (paras.thres) * (10)
                    &&
                    gSigma2_b.sub(gSigma2.get(R.order(pi_gamma.toArrayi()))).abs().sum() < paras.thres * (paras.thres) * (10)
                    ||
                    R.in(gamma.get(0), cup_gamma.toArrayi())
            ) {
                // The loop stops when the reordered gammas move by less than thres in total, b by
                // less than thres, and both variance vectors by less than 10·thres² (1e-5 for
                // thres 0.001). Because && binds before ||, a gamma[0] that equals any value in
                // the ring of recent gammas stops the loop on its own.
                break;
            }

            // Stores gamma[0] in slot ii mod 5 of a ring seeded with -1000 entries, overwriting
            // the oldest entry, so the next pass can test for a repeat.
            cup_gamma.set(ii % cup_gamma.length(), gamma.get(0));


        }

        // Likelihood Ratio and posterior probability:
        // 计算每个组分的分布密度W 后验概率Q
        double[][][] Q_ijk_ = new double[size][paras.num_gamma][paras.num_b];
        // After the loop, the values for every variant and pair are recomputed from the final
        // parameters.
        for (int i = 0; i < size; i++) {

            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    double x = paras.beta_out.get(i) - gamma.get(j) * paras.beta_ex.get(i);
                    double mean = b;
                    double sd = FastMath.sqrt(
                            paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k)
                    );
                    Q_ijk_[i][j][k] = R.dnorm(x, mean, sd);
                }
            }

        }

        // LH_i = Σ Q·log(density·pi_b·pi_gamma/Q), with Q the values normalized by their raw sum.
        // LH_sum totals these for the AIC, and the normalized Q is written back, so Q_ijk_ ends as
        // the posterior grid W.
        Array1D LH = Array1D.parseVectori(R.rep(0, size));
        double LH_sum = 0.0;

        double[][] LH_term = new double[paras.num_gamma][paras.num_b];
        for (int i = 0; i < size; i++) {

            double Q_sum = 0.0;
            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    LH_term[j][k] = Q_ijk_[i][j][k] * (pi_b.get(k)) * (pi_gamma.get(j));
                    Q_sum += Q_ijk_[i][j][k];
                }
            }

            double LH_i = 0.0;
            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    double Q_ijk;
                    if (Q_sum != 0) {
                        Q_ijk = Q_ijk_[i][j][k] / Q_sum;
                    } else {
                        Q_ijk = 0.0;
                    }

                    LH_i += Math.log(LH_term[j][k] / Q_ijk) * Q_ijk;
                    Q_ijk_[i][j][k] = Q_ijk;
                }
            }

            LH.set(i, LH_i);
            LH_sum += LH_i;

        }

        // Counts true update flags minus 2; e.g. 7 flags and LH_sum −50 give 2·5 + 100 = 110.
        double AIC = 2 * (numOfPara(paras.paraUpdate) - 2) - 2 * LH_sum;

        // 定义组指示矩阵
        double[][][] _W_ind = new double[size][paras.num_gamma][paras.num_b];

        // Each variant's largest posterior is encoded as k·num_gamma + j and decoded back with %
        // and /, so W_ind[i][j][k] = 1. With num_gamma 2, j 1 and k 1 give 3, which decodes to
        // [1][1]. Ties keep the first pair scanned.
        int arg = -1;
        // 获取组指示矩阵
        for (int i = 0; i < size; i++) {
            double max = -Double.MAX_VALUE;
            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    if (Q_ijk_[i][j][k] > max) {
                        max = Q_ijk_[i][j][k];
                        arg = k * paras.num_gamma + j;
                    }
                }
            }
            _W_ind[i][(arg % paras.num_gamma)][(arg / paras.num_gamma)] = 1;
        }

        // Return:
        PleiClassifyOutput out = new PleiClassifyOutput();
        // The output holds the local estimate arrays; out.paras is a dup of the inputs the fit ran
        // with.
        out.paras = paras.dup();
        out.gamma = gamma;
        out.pi_gamma = pi_gamma;
        out.b = b;
        out.pi_b = pi_b;
        out.sigma2 = sigma2;
        out.gSigma2 = gSigma2;
        out.LH = LH;
        out.AIC = AIC;
        out.W_ind = new Array3D(_W_ind, true);
        out.W = new Array3D(Q_ijk_, true);
        return out;
    }


    /**
     * Same EM scheme with V = se_out² + se_ex²·gamma_j² − 2·gamma_j·rho·se_ex·se_out +
     * beta_ex²·gSigma2_j + sigma2_k. Because V depends on gamma, gamma_j comes from R.optimize
     * rather than a closed form, and the loop is limited only by maxIteration, with no repeat
     * check. b keeps its closed form, and the weights are averaged posteriors as before.
     */
    private static PleiClassifyOutput pleiClassifyIntact(PleiClassifyInput input) {

        PleiClassifyInput paras = input;
        int size = paras.beta_ex.length();

        // The gamma search range runs from the smallest to the largest ratio beta_out/beta_ex,
        // widened by 1e-5 on each side; ratios from 0.1 to 0.4 give [0.09999, 0.40001].
        double min_gamma = Double.MAX_VALUE;
        double max_gamma = -Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double _div = paras.beta_out.get(i) / paras.beta_ex.get(i);
            min_gamma = Math.min(min_gamma, _div);
            max_gamma = Math.max(max_gamma, _div);
        }
        min_gamma -= 1e-5;
        max_gamma += 1e-5;

        // Initialization:
        Array1D gamma;
        if (paras.gamma == null) {
            double[] _div = new double[size];
            for (int i = 0; i < size; i++) {
                _div[i] = paras.beta_out.get(i) / paras.beta_ex.get(i);
            }
            gamma = Array1D.parseVectori(R.quantile(_div,
                    Array1D.parseVectori(R.seq(paras.num_gamma)).div(paras.num_gamma + 1).toArrayi()));
        } else {
            gamma = paras.gamma.dup();
        }
        Double b;
        if (paras.b == null || Double.isNaN(paras.b)) {
            b = 0.0;
        } else {
            b = paras.b;
        }
        Array1D pi_gamma;
        if (paras.pi_gamma == null) {
            pi_gamma = Array1D.parseVectori(R.seq(paras.num_gamma));
            pi_gamma = pi_gamma.div(pi_gamma.sum());
        } else {
            pi_gamma = paras.pi_gamma.dup();
            pi_gamma = pi_gamma.div(pi_gamma.sum());
        }
        Array1D pi_b;
        if (paras.pi_b == null) {
            pi_b = Array1D.parseVectori(R.seq(paras.num_b));
            pi_b = pi_b.div(pi_b.sum());
        } else {
            pi_b = paras.pi_b.dup();
            pi_b = pi_b.div(pi_b.sum());
        }
        Array1D gSigma2;
        if (paras.gSigma2 == null) {
            gSigma2 = Array1D.parseVectori(R.rep(0, paras.num_gamma));
        } else {
            gSigma2 = paras.gSigma2.dup();
        }
        Double max_gSigma2;
        // Unlike the non-intact routine, only null selects the default here, so a NaN is passed on
        // as the bound.
        if (paras.max_gSigma2 == null) {
            max_gSigma2 = 100000000.0;
        } else {
            max_gSigma2 = paras.max_gSigma2;
        }
        Array1D sigma2;
        if (paras.sigma2 == null) {
            sigma2 = Array1D.parseVectori(R.rep(0, paras.num_b));
        } else {
            sigma2 = paras.sigma2.dup();
        }
        Double max_sigma2;
        if (paras.max_sigma2 == null) {
            max_sigma2 = 100000000.0;
        } else {
            max_sigma2 = paras.max_sigma2;
        }

        // Preparation for optimization:
        double[] density = new double[size];
        double[][][] Q_jki = new double[paras.num_gamma][paras.num_b][size];

        // Optimization:
        long maxIteration = paras.maxIteration;
        // Post-decrement runs the body at most maxIteration times; 1000 gives 1000 passes.
        while (maxIteration-- > 0) {

            Array1D gamma_b = gamma.get(R.order(pi_gamma.toArrayi()));
            Double b_b = b;
            Array1D sigma2_b = sigma2.get(R.order(pi_b.toArrayi()));
            Array1D gSigma2_b = gSigma2.get(R.order(pi_gamma.toArrayi()));

            // Update Q_jki:
            for (int i = 0; i < size; i++) {
                double Q_sum = 0.0;
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int k = 0; k < paras.num_b; k++) {
                        double x = paras.beta_out.get(i) - gamma.get(j) * paras.beta_ex.get(i);
                        double mean = b;
                        double sd = FastMath.sqrt(
                                paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(j) * gamma.get(j) - 2.0 * gamma.get(j) * paras.rho * paras.beta_ex_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k)
                        );
                        double _density = R.dnorm(x, mean, sd);
                        Q_jki[j][k][i] = _density;
                        Q_sum += _density;
                    }
                }
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int k = 0; k < paras.num_b; k++) {
                        if (Q_sum != 0) {
                            Q_jki[j][k][i] = Q_jki[j][k][i] / Q_sum;
                        } else {
                            Q_jki[j][k][i] = 0.0;
                        }
                    }
                }
            }


            // Update gamma:
            for (int j = 0; j < paras.num_gamma; j++) {
                // Objective for gamma_j: both the residual and V change with the candidate gamma,
                // and it returns minus the expected log-likelihood terms of group j over all
                // classes and variants.
                if (paras.paraUpdate.gamma[j]) {
                    int finalJ = j;
                    Double finalB = b;
                    Array1D finalPi_gamma = pi_gamma;
                    Array1D finalPi_b = pi_b;

                    Function<Double, Double> f2 = new Function<Double, Double>() {

                        @Override
                        public Double apply(Double gamma) {

                            double t = 0.0;

                            for (int k = 0; k < paras.num_b; k++) {
                                for (int i = 0; i < size; i++) {
                                    double x = paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma;
                                    double sd = Math.sqrt(
                                            (paras.beta_out_se.get(i) * paras.beta_out_se.get(i) +
                                                    paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma * gamma
                                                    - paras.beta_ex_se.get(i) * 2 * gamma * paras.rho * paras.beta_out_se.get(i)
                                                    +
                                                    paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(finalJ) +
                                                    sigma2.get(k)
                                            )
                                    );
                                    density[i] = R.dnorm(x, finalB, sd);
                                }

                                for (int i = 0; i < size; i++) {
                                    t += Q_jki[finalJ][k][i] * Math.log(density[i] * finalPi_gamma.get(finalJ) * finalPi_b.get(k) / Q_jki[finalJ][k][i]);
                                }

                            }

                            return -t;
                        }

                    };

                    // No clamp follows, since the search range comes from the observed ratios.
                    gamma.set(j, R.optimize(f2, min_gamma, max_gamma, (paras.thres) * (paras.thres)).minimum);
                }
            }

            // Update gSigma2:
            for (int j = 0; j < paras.num_gamma; j++) {

                if (paras.paraUpdate.gSigma2[j]) {

                    int finalJ = j;
                    Double finalB = b;
                    Array1D finalPi_gamma = pi_gamma;
                    Array1D finalPi_b = pi_b;
                    Function<Double, Double> f3 = new Function<Double, Double>() {

                        @Override
                        public Double apply(Double gSigma2) {
                            double t = 0.0;
                            for (int k = 0; k < paras.num_b; k++) {
                                for (int i = 0; i < size; i++) {
                                    double x = paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(finalJ);
                                    double sd = Math.sqrt(
                                            (
                                                    paras.beta_out_se.get(i) * paras.beta_out_se.get(i) +
                                                            paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(finalJ) * gamma.get(finalJ)
                                                            - paras.beta_ex_se.get(i) * 2.0 * paras.rho * gamma.get(finalJ)
                                                            * paras.beta_out_se.get(i)
                                                            +
                                                            paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2 + sigma2.get(k)
                                            )
                                    );
                                    density[i] = R.dnorm(x, finalB, sd);
                                }

                                for (int i = 0; i < size; i++) {
                                    t += Q_jki[finalJ][k][i] * Math.log(density[i] * finalPi_gamma.get(finalJ)
                                            * finalPi_b.get(k) / Q_jki[finalJ][k][i]);
                                }
                            }
                            return -t;
                        }
                    };
                    // gSigma2 here is bounded by max_gSigma2 and then clamped at 0.
                    gSigma2.set(j, R.optimize(f3, -(paras.thres) * (paras.thres), max_gSigma2,
                            (paras.thres) * (paras.thres)).minimum);
                    if (gSigma2.get(j) < 0) {
                        gSigma2.set(j, 0.);
                    }

                }
            }

            // Update b:
            double num = 0;
            // b keeps its closed form because V does not involve b; only the rho-adjusted V
            // differs from the non-intact formula.
            double den = 0;
            for (int k = 0; k < paras.num_b; k++) {
                for (int j = 0; j < paras.num_gamma; j++) {
                    for (int i = 0; i < size; i++) {
                        num += Q_jki[j][k][i] * (paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(j)) / (
                                paras.beta_out_se.get(i) * paras.beta_out_se.get(i)
                                        + paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(j) * gamma.get(j)
                                        - paras.beta_ex_se.get(i) * 2.0 * paras.rho * gamma.get(j)
                                        * paras.beta_out_se.get(i) +
                                        paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k)
                        );
                        den += Q_jki[j][k][i] / (
                                paras.beta_out_se.get(i) * paras.beta_out_se.get(i)
                                        + paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(j) * gamma.get(j)
                                        - paras.beta_ex_se.get(i) * 2.0 * paras.rho * gamma.get(j) * paras.beta_out_se.get(i)
                                        + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k)
                        );
                    }
                }
            }

            if (paras.paraUpdate.b[0]) {
                if (den != 0) {
                    b = num / den;
                } else {
                    b = num / paras.thres;
                }
            }

            // Update pi_gamma:
            for (int j = 0; j < paras.num_gamma; j++) {
                if (paras.paraUpdate.pi_gamma[j]) {
                    double pi_gamma_j = 0.;
                    for (int k = 0; k < paras.num_b; k++) {
                        for (int i = 0; i < size; i++) {
                            pi_gamma_j += Q_jki[j][k][i];
                        }
                    }
                    pi_gamma_j /= size;
                    pi_gamma.set(j, pi_gamma_j);
                }
            }


            // Update pi_b:
            for (int k = 0; k < paras.num_b; k++) {
                if (paras.paraUpdate.pi_b[k]) {
                    double pi_b_k = 0.0;
                    for (int j = 0; j < paras.num_gamma; j++) {
                        for (int i = 0; i < size; i++) {
                            pi_b_k += Q_jki[j][k][i];
                        }
                    }
                    pi_b_k /= size;
                    pi_b.set(k, pi_b_k);
                }
            }

            // Update sigma2s:
            for (int k = 0; k < paras.num_b; k++) { // outliers
                // Each flagged class variance uses the same objective shape with the intact V, and
                // the result is clamped at 0.
                if (paras.paraUpdate.sigma2[k]) {
                    Double finalB = b;
                    int finalK = k;
                    Array1D finalPi_b = pi_b;
                    Array1D finalPi_gamma = pi_gamma;
                    Function<Double, Double> f4 = new Function<Double, Double>() {

                        @Override
                        public Double apply(Double sigma2) {
                            double t = 0;
                            for (int j = 0; j < paras.num_gamma; j++) {
                                for (int i = 0; i < size; i++) {
                                    double x = paras.beta_out.get(i) - paras.beta_ex.get(i) * gamma.get(j);
                                    double sd = Math.sqrt(
                                            (
                                                    paras.beta_out_se.get(i) * paras.beta_out_se.get(i)
                                                            + paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(j) * gamma.get(j)
                                                            - paras.beta_ex_se.get(i) * 2 * paras.rho * gamma.get(j)
                                                            * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2
                                            )
                                    );
                                    density[i] = R.dnorm(x, finalB, sd);
                                }

                                for (int i = 0; i < size; i++) {
                                    t += Q_jki[j][finalK][i] * Math.log(
                                            density[i] * finalPi_gamma.get(j) * finalPi_b.get(finalK) / Q_jki[j][finalK][i]
                                    );
                                }
                            }
                            return -t;
                        }
                    };

                    sigma2.set(k, R.optimize(f4, -(paras.thres) * (paras.thres), max_sigma2,
                            (paras.thres) * (paras.thres)).minimum);

                    if (sigma2.get(k) < 0) {
                        sigma2.set(k, 0.);
                    }

                }
            }

            // Check convergence:
            if (gamma_b.sub(gamma.get(R.order(pi_gamma.toArrayi()))).abs().sum() < paras.thres && FastMath.abs(b_b - b) < paras.thres && sigma2_b.sub(sigma2.get(R.order(pi_b.toArrayi()))).abs().sum() < paras.thres * (paras.thres) * (10) && gSigma2_b.sub(gSigma2.get(R.order(pi_gamma.toArrayi()))).abs().sum() < paras.thres * (paras.thres) * (10)) {
                // Same thresholds as the non-intact check, without the repeat test on gamma[0].
                break;
            }

        }

        // Likelihood Ratio and posterior probability:
        double[][][] Q_ijk_ = new double[size][paras.num_gamma][paras.num_b];
        for (int i = 0; i < size; i++) {

            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    double x = paras.beta_out.get(i) - gamma.get(j) * paras.beta_ex.get(i);
                    double mean = b;
                    double sd = FastMath.sqrt(
                            paras.beta_out_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex_se.get(i) * paras.beta_ex_se.get(i) * gamma.get(j) * gamma.get(j) - 2.0 * gamma.get(j) * paras.rho * paras.beta_ex_se.get(i) * paras.beta_out_se.get(i) + paras.beta_ex.get(i) * paras.beta_ex.get(i) * gSigma2.get(j) + sigma2.get(k)
                    );
                    Q_ijk_[i][j][k] = R.dnorm(x, mean, sd);
                }
            }

        }

        // Per-variant log-likelihood terms. Here the normalized Q values are not written back, so
        // W holds the values computed for each pair before normalization.
        Array1D LH = Array1D.parseVectori(R.rep(0, size)); //似然
        double LH_sum = 0;
        double[][] LH_term = new double[paras.num_gamma][paras.num_b];
        for (int i = 0; i < size; i++) {
            double Q_sum = 0;

            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    LH_term[j][k] = Q_ijk_[i][j][k] * pi_b.get(k) * pi_gamma.get(j);
                    Q_sum += Q_ijk_[i][j][k];
                }
            }

            double LH_i = 0.0;
            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    double Q_ijk;
                    if (Q_sum != 0) {
                        Q_ijk = Q_ijk_[i][j][k] / Q_sum;
                    } else {
                        Q_ijk = 0;
                    }
                    LH_i += Math.log(LH_term[j][k] / Q_ijk) * Q_ijk;
                }
            }

            LH.set(i, LH_i);
            LH_sum += LH_i;
        }

        // AIC:
        double AIC = 2 * (numOfPara(paras.paraUpdate) - 2) - 2 * LH_sum;


        // W_ind:
        double[][][] _W_ind = new double[size][paras.num_gamma][paras.num_b];
        // j and k are kept directly; k·num_gamma + j then decodes back to the same pair, e.g. j 0
        // and k 1 with num_gamma 2 give 2, which decodes to [0][1].
        int[] arg = new int[2];
        for (int i = 0; i < size; i++) {
            double max = -Double.MAX_VALUE;
            for (int j = 0; j < paras.num_gamma; j++) {
                for (int k = 0; k < paras.num_b; k++) {
                    if (Q_ijk_[i][j][k] > max) {
                        max = Q_ijk_[i][j][k];
                        arg[0] = j;
                        arg[1] = k;
                    }
                }
            }
            int indexByCol = arg[1] * paras.num_gamma + arg[0];
            _W_ind[i][(indexByCol % paras.num_gamma)][(indexByCol / paras.num_gamma)] = 1;

        }

        // Return:
        PleiClassifyOutput out = new PleiClassifyOutput();
        out.paras = paras.dup();
        out.gamma = gamma;
        out.pi_gamma = pi_gamma;
        out.b = b;
        out.pi_b = pi_b;
        out.sigma2 = sigma2;
        out.gSigma2 = gSigma2;
        out.LH = LH;
        out.AIC = AIC;
        out.W_ind = new Array3D(_W_ind, true);
        out.W = new Array3D(Q_ijk_, true);

        return out;
    }

    /**
     * Likelihood ratio test for causal effect.
     */

    public static TestCausalOutput testCausal(TestCausalInput params) {

        // Builds a null fit from the alternative: all fitted values become starts, every weight is
        // frozen, and the group with the largest weight has its gamma fixed at 0. pleiClassify
        // runs on that setup, and twice the summed per-variant LH difference becomes the statistic
        // passed to R.pchisq with 1 as the second argument.
        TestCausalOutput result = new TestCausalOutput(params);

        // Set parameters:
        PleiClassifyInput paras0 = result.paras.dup();

        paras0.gamma = result.gamma.dup();
        paras0.pi_gamma = result.pi_gamma.dup();
        paras0.b = result.b;
        paras0.pi_b = result.pi_b.dup();
        paras0.sigma2 = result.sigma2.dup();
        paras0.gSigma2 = result.gSigma2.dup();

        paras0.paraUpdate.pi_gamma = R.rep(false, paras0.num_gamma);

        // argmax picks the group with the largest weight; its fitted gamma becomes the reported
        // effect.
        int argmax = result.pi_gamma.argmax();
        result.effect = paras0.gamma.get(0);

        paras0.gamma.set(argmax, 0); // 判断是否有显著的影响
        paras0.paraUpdate.gamma = paras0.paraUpdate.gamma.clone();
        paras0.paraUpdate.gamma[argmax] = false;

        PleiClassifyOutput results0 = pleiClassify(paras0);

        // Both LH vectors are per variant over the same rows, so they subtract element by element.
        Array1D LR = result.LH.sub(results0.LH);


        double chi2 = LR.sum() * 2;
        result.Pvalue = R.pchisq(chi2, 1, false);
        result.effect = result.gamma.get(argmax);
        // se comes from effect and chi2 only for a single gamma group: effect 0.2 and chi2 4 give
        // sqrt(0.04/4) = 0.1. With more groups se is -1.
        result.se = (result.paras.num_gamma == 1) ? FastMath.sqrt(result.effect * result.effect / chi2) :
                -1.;


        return result;
    }

    /**
     * Writes a PDF scatter of the variants with their errors, coloured by group, plus one line y =
     * gamma·x + b and one shaded band per gamma group. The lines and bands are drawn by the
     * setPlotOther callback, and begin, draw and end must run in that order on the same plotter.
     */
    public static void plot(Output data, Integer width, Integer height, String filename) {
        // Visual Setting

        Color[] colors = new Color[]{
                new Color(76, 95, 255),
                new Color(148, 148, 148),
                new Color(176, 95, 255),
                new Color(148, 248, 148),
        };
        Color[] colorsInterval = new Color[]{
                new Color(76, 95, 255, 89),
                new Color(148, 148, 148, 89),
                new Color(176, 95, 255, 89),
                new Color(148, 248, 148, 89),
        };

        // Intermediate Value
        Array1D pleiClass = new Array1D(data.LH.length());
        // pleiClass adds type times the row sums of each slice from W_ind.get2D(type − 1, 1), so
        // each variant's entry collects the type label of any slice where its row holds a 1.
        for (int type : R.intSeq(data.paras.num_gamma)) {
            double[][] W_ind_type = data.W_ind.get2D(type - 1, 1);
            Array1D rowSums = new Array1D(W_ind_type.length);
            for (int i = 0; i < W_ind_type.length; i++) {
                rowSums.set(i, new Array1D(W_ind_type[i]).sum());
            }
            pleiClass = rowSums.mul(type).add(pleiClass);
        }

        // The group with the largest weight takes the first colour; swapping both arrays keeps
        // each line's colour and its band's colour paired.
        int arg = data.pi_gamma.argmax();
        if (arg != 0) { // 当arg不为0时， swap colors[0] & colors[arg]
            Color c = colors[arg];
            colors[arg] = colors[0];
            colors[0] = c;
            c = colorsInterval[arg];
            colorsInterval[arg] = colorsInterval[0];
            colorsInterval[0] = c;
        }

        // 获取x的最大最小值
        double xMin = data.paras.beta_ex.sub(data.paras.beta_ex_se.mul(2)).min();
        double xMax = data.paras.beta_ex.add(data.paras.beta_ex_se.mul(2)).max();
        // 获取y的最大最小值
        double yMin = data.paras.beta_out.sub(data.paras.beta_out_se.mul(2)).min();
        double yMax = data.paras.beta_out.add(data.paras.beta_out_se.mul(2)).max();

        // 给制点的颜色，pointColors中只需要区分系统性和非系统性
        Color[] pointColors = new Color[data.paras.beta_ex.length()];
        for (int i = 0; i < data.paras.beta_ex.length(); i++) {
            // Only labels 1 and 2 get a colour; any other label leaves the entry null.
            if (pleiClass.get(i) == 1)
                pointColors[i] = colors[0];
            else if (pleiClass.get(i) == 2)
                pointColors[i] = colors[1];
        }

        ScatterPlotter scatterPlotter = new ScatterPlotter(width, height);

        try {
            scatterPlotter.drawEffectScatterPlotPdfBegin(filename);
            scatterPlotter.setDrawGradient(false)
                    .setRectangleSize(2d)
                    .setRectangleColor(pointColors)
                    .setShowEstimate(false)
                    .setPlotOther(g2d -> {
                        // 绘制线
                        BasicPainter.CoordinateTransformer transformer = scatterPlotter.getTransformer();

                        // x=0
                        g2d.setStroke(new BasicStroke(0.618f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g2d.setColor(new Color(0));
                        g2d.draw(new Line2D.Double(
                                transformer.data2ScreenPoint(0, transformer.getDataVerticalMax()),
                                transformer.data2ScreenPoint(0, transformer.getDataVerticalMin())
                        ));
                        // y=0
                        g2d.draw(new Line2D.Double(
                                transformer.data2ScreenPoint(transformer.getDataHorizontalMax(), 0),
                                transformer.data2ScreenPoint(transformer.getDataHorizontalMin(), 0)
                        ));

                        // Each line is clipped to the vertical data range by solving x = (y −
                        // b)/gamma at the crossed edge; gamma 2, b 0 and a top of 1 move the end
                        // to x = 0.5.
                        for (int i : R.intSeq(data.gamma.length())) {
                            double b = data.b;
                            double h1 = transformer.getDataHorizontalMin();
                            double h2 = transformer.getDataHorizontalMax();

                            double v1 = data.gamma.get(i - 1) * h1 + b;
                            double v2 = data.gamma.get(i - 1) * h2 + b;
                            if (v1 < transformer.getDataVerticalMin()) {
                                v1 = transformer.getDataVerticalMin();
                                h1 = (v1 - b) / data.gamma.get(i - 1);
                            }
                            if (v1 > transformer.getDataVerticalMax()) {
                                v1 = transformer.getDataVerticalMax();
                                h1 = (v1 - b) / data.gamma.get(i - 1);
                            }
                            if (v2 < transformer.getDataVerticalMin()) {
                                v2 = transformer.getDataVerticalMin();
                                h2 = (v2 - b) / data.gamma.get(i - 1);
                            }
                            if (v2 > transformer.getDataVerticalMax()) {
                                v2 = transformer.getDataVerticalMax();
                                h2 = (v2 - b) / data.gamma.get(i - 1);
                            }

                            Point2D point1 = transformer.data2ScreenPoint(h1, v1);
                            Point2D point2 = transformer.data2ScreenPoint(h2, v2);

                            Line2D.Double line = new Line2D.Double(point1, point2);

                            g2d.setStroke(new BasicStroke(0.618f, 1, 1));

                            g2d.setColor(colors[i - 1]);

                            g2d.draw(line);
                        }


                        // 绘制区域
                        double hmin = transformer.getDataHorizontalMin();
                        double hmax = transformer.getDataHorizontalMax();

                        List<Double> x = new ArrayList<>();
                        List<Double> y;
                        int gridNum = 1000;
                        double deta = (hmax - hmin) / gridNum;
                        // x runs from hmin to hmax and back in steps of (hmax − hmin)/1000, so the
                        // first half of the points traces the lower edge and the second half the
                        // upper edge of one closed polygon.
                        for (double d = hmin; d <= hmax; d += deta) {
                            x.add(d);
                        }
                        for (double d = hmax; d >= hmin; d -= deta) {
                            x.add(d);
                        }

                        for (int p = 0; p < data.gamma.length(); p++) {
                            y = new ArrayList<>();
                            for (int i = 0; i < x.size(); i++) {
                                double py;
                                if (i < x.size() / 2) {
                                    // The edges use gamma ± 1.96·sqrt(gSigma2_p) as slopes and are
                                    // clamped to the vertical range; with gSigma2 of 0 the band
                                    // collapses onto the line.
                                    py = x.get(i) * (data.gamma.get(p) - 1.96 * Math.sqrt(data.gSigma2.get(p))) + data.b;
                                } else {
                                    py = x.get(i) * (data.gamma.get(p) + 1.96 * Math.sqrt(data.gSigma2.get(p))) + data.b;
                                }
                                if (py > transformer.getDataVerticalMax()) {
                                    y.add(transformer.getDataVerticalMax());
                                } else {
                                    y.add(Math.max(py, transformer.getDataVerticalMin()));
                                }
                            }
                            int[] xPoints = new int[x.size()];
                            int[] yPoints = new int[y.size()];
                            for (int i = 0; i < x.size(); i++) {
                                Point2D point = transformer.data2ScreenPoint(x.get(i), y.get(i));
                                xPoints[i] = (int) point.getX();
                                yPoints[i] = (int) point.getY();
                            }

                            g2d.setStroke(new BasicStroke(0.1f, 1, 1));
                            g2d.setColor(colorsInterval[p]);
                            g2d.fillPolygon(xPoints, yPoints, x.size());

                        }

                        return g2d;
                    });
            scatterPlotter.drawEffectScatterPlotPdf(
                    "",
                    data.paras.beta_ex.dataBuffer,
                    data.paras.beta_out.dataBuffer,
                    data.paras.beta_ex_se.dataBuffer,
                    data.paras.beta_out_se.dataBuffer,
                    null,
                    0.1,
                    "Genetic association with exposure X",
                    "Genetic association with outcome Y"
            );
            scatterPlotter.drawEffectScatterPlotPdfEnd();
        } catch (Exception e) {
            // Any plotting failure is rethrown unchecked, with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Settings for cEst: samples blocks of sample_boot bootstrap refits each, err_boot resamples
     * for the spread of c, and result as the fit to perturb. ref_beta_outcome and ref_se_outcome
     * supply the outcome rows drawn for each block; cores is read by callers that build the pool.
     */
    public static class CEstInput implements Serializable {
        public Output result;
        public Array1D ref_beta_outcome;
        public Array1D ref_se_outcome;

        public int samples = 100;
        public int sample_boot = 30;

        public int cores = 15;
        public int err_boot = 100;
    }

    /**
     * est1 is the single-group gamma used to build synthetic outcomes; c and c_sd are the fitted
     * value and its spread over resamples.
     */
    public static class CEstOutput extends Output implements Serializable {
        public Array1D est1;
        public double c;
        public double c_sd;

        CEstOutput() {
        }

        CEstOutput(Output base) {
            base.copyTo(this);
        }

        public void copyTo(CEstOutput copy) {
            super.copyTo(copy);
            // est1 must be set before copying, which cEst does before any task copies the result.
            copy.est1 = this.est1.dup();
            copy.c = this.c;
            copy.c_sd = this.c_sd;
        }

        public CEstOutput dup() {
            CEstOutput copy = new CEstOutput();
            this.copyTo(copy);
            return copy;
        }
    }

    /**
     * Fits a one-group model 1 to get est1, then runs sample_boot·samples BootSample refits on
     * threadPool. Within each block of sample_boot runs, chi2 = (difference of the two gamma
     * column means)² / (sum of their variances), giving one statistic per block. c is the minimum
     * from R.optimize of f5 over [0, 10], and c_sd is the std of the same value over err_boot
     * resampled statistic lists.
     */
    public static CEstOutput cEst(CEstInput params, ThreadQueue threadPool, long randomSeed) {

        CEstOutput result = new CEstOutput(params.result);

        PCMR.Input pcmrParams = new PCMR.Input();
        pcmrParams.beta_ex = result.paras.beta_ex;
        pcmrParams.beta_ex_se = result.paras.beta_ex_se;
        pcmrParams.beta_out = result.paras.beta_out;
        pcmrParams.beta_out_se = result.paras.beta_out_se;
        pcmrParams.num_gamma = 1;
        pcmrParams.model = 1;
        PCMR.Output output = PCMR.exec(pcmrParams);
        result.est1 = output.gamma;

        // 用于后续产生样本的种子
        int sample_boot = params.sample_boot * params.samples;
        // All seeds and row draws come from one generator seeded with randomSeed and taken in loop
        // order on this thread, so a given seed repeats the same draws whatever the thread timing;
        // 10 blocks of 30 give 300 tasks.
        int[] randSeeds = new int[sample_boot];
        int[][] seqs = new int[sample_boot][];
        Array2D cup = new Array2D(new int[]{sample_boot, result.gamma.length()});
        RandomGenerator rng = new Well44497b(randomSeed);

        ProgressBar progressBar1 = new ProgressBar.Builder().setTextRenderer("Bootstrap", "time").setInitialMax(sample_boot).build();
        for (int i = 0; i < sample_boot; i++) {
            int finalI = i;
            randSeeds[finalI] = rng.nextInt();
            // A new set of reference rows, as many as the variants, is drawn at the start of each
            // block and reused for the rest of it; with sample_boot 30 the draws happen at tasks
            // 0, 30 and 60.
            if (finalI % params.sample_boot == 0) {
                seqs[finalI] = R.sample(R.intSeq(0, params.ref_beta_outcome.length() - 1), result.paras.beta_ex.length(), false, rng.nextInt());
            } else {
                seqs[finalI] = seqs[finalI - 1];
            }

            // Each task writes only its own row of cup, so tasks never share an output cell.
            threadPool.addTask((status, context) -> {
                BootSample bootSample = new BootSample(
                        seqs[finalI],
                        result,
                        params.ref_beta_outcome,
                        params.ref_se_outcome,
                        randSeeds[finalI]
                );
                Array1D array1D = bootSample.call();
                cup.set1D(finalI, 0, array1D.toArrayi());
                progressBar1.step(1);
            });
        }
        // cup is read only after await, once every task has stored its row.
        threadPool.await();
        progressBar1.close();
        Arrays.fill(seqs, null);
        // Reshaped into rows of two values, one per gamma column, before the block statistics are
        // taken.
        Array2D cup_gamma = cup.reshape(cup.length() / 2, 2);
        List<Double> cup_chi2 = new ArrayList<>();
        // Block i covers rows i·sample_boot to (i + 1)·sample_boot − 1; with 30 per block, block 1
        // covers rows 30 to 59.
        for (int i = 0; i < params.samples; i++) {
            Array2D cup_gamma_sub = cup_gamma.getSub2D(
                    R.intSeq(i * params.sample_boot, (i + 1) * params.sample_boot - 1));
            cup_chi2.add(
                    FastMath.pow(
                            cup_gamma_sub.get1D(0, 1).mean() - cup_gamma_sub.get1D(1, 1).mean(),
                            2)
                            / (cup_gamma_sub.get1D(0, 1).var() + cup_gamma_sub.get1D(1, 1).var()
                    )
            );
        }

        // The search for c is bounded to [0, 10].
        result.c = R.optimize(f5(cup_chi2), 0, 10).minimum;

        List<Double> C_tmp = new ArrayList<>();
        ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("Bootstrap", "time").setInitialMax(
                params.err_boot).build();
        // Each resample gets its own seed drawn here in order. Results are appended under a lock
        // on result because tasks run concurrently, so C_tmp's order can vary while its std does
        // not.
        for (int i = 0; i < params.err_boot; i++) {
            int seed1 = rng.nextInt();
            threadPool.addTask((status, context) -> {
                List<Double> par = DoubleStream.of(R.sample(new Array1D(cup_chi2).toArrayi(), true, seed1))
                        .boxed()
                        .collect(Collectors.toList());
                double val = R.optimize(f5(par), 0, 10).minimum;
                synchronized (result) {
                    C_tmp.add((val));
                }
                progressBar.step(1L);
            });
        }
        threadPool.await();
        progressBar.close();
        result.c_sd = new Array1D(C_tmp).std();
        return result;
    }

    /**
     * Score for a candidate c: each chi2 is passed to R.pchisq with c as the second argument, the
     * logs of these values are sorted and compared with the sorted logs of R.seq(n)/n, and the
     * squared differences are summed. cEst keeps the minimum field of R.optimize's result for this
     * function.
     */
    private static Function<Double, Double> f5(List<Double> chi2s) {
        return c -> {
            List<Double> pchisq_chi2s = new ArrayList<>();
            for (Double k : chi2s) {
                pchisq_chi2s.add(R.pchisq(k, 1 * c, false));
            }
            Array1D pchisq_chi2s_array1D = new Array1D(pchisq_chi2s);
            Array1D chi2s_seq = new Array1D(R.seq(chi2s.size()));
            return pchisq_chi2s_array1D.log().sort().sub(chi2s_seq.div(chi2s.size()).log().sort()).pow(2).sum();
        };
    }


    /**
     * Builds one synthetic data set: reference outcome rows picked by seq plus est1 times a random
     * exposure vector from R.random_beta_ex, then refits through boot with the same seed. The
     * exposure columns stay those of result.paras.
     */
    private static class BootSample implements Callable<Array1D> {
        int[] seq;
        CEstOutput result;
        Array1D beta_outcome;
        Array1D se_outcome;
        int randSeed;

        BootSample(int[] seq, CEstOutput result, Array1D beta_outcome, Array1D se_outcome, int randSeed) {
            this.seq = seq;
            this.result = result;
            this.beta_outcome = beta_outcome;
            this.se_outcome = se_outcome;
            this.randSeed = randSeed; // 随机种子
        }

        @Override
        public Array1D call() {
            // dup builds a new CEstOutput whose paras is a new object, so replacing paras.beta_out
            // here leaves the shared result untouched for other tasks.
            CEstOutput result_sample = result.dup();
            RandomGenerator rng = new Well44497b(randSeed);
            Array1D _beta_ex = R.random_beta_ex(
                    result.paras.beta_ex,
                    result.paras.beta_ex_se,
                    rng
            );
            // The synthetic outcome is the reference outcome at the sampled rows plus the drawn
            // exposure times est1, and its se is the reference se at the same rows.
            result_sample.paras.beta_out = beta_outcome.get(seq).add(_beta_ex.mul(result.est1)); // 加入beta_ex
            result_sample.paras.beta_out_se = se_outcome.get(seq);
            return boot(result_sample, randSeed);
        }

    }


    /**
     * Summary of the two sorted gamma columns from testCausal_bootstrap: mean, std and a quantile
     * interval string joined by an underscore for the smaller and the larger gamma, a two-sided
     * value from R.pt, and a sign-balance value from the draws above and below 0.
     */
    public static class Bootstrap {
        public double meanMinClass;
        public double meanMaxClass;
        public double sdMinClass;
        public double sdMaxClass;
        public String minInterval;
        public String maxInterval;
        public double pMin;
        public double pMax;
        public double pMinPermut;
        public double pMaxPermut;

        public Bootstrap dup() {
            Bootstrap copy = new Bootstrap();
            copy.meanMinClass = meanMinClass;
            copy.meanMaxClass = meanMaxClass;
            copy.sdMinClass = sdMinClass;
            copy.sdMaxClass = sdMaxClass;
            copy.minInterval = minInterval;
            copy.maxInterval = maxInterval;
            copy.pMin = pMin;
            copy.pMax = pMax;
            copy.pMinPermut = pMinPermut;
            copy.pMaxPermut = pMaxPermut;
            return copy;
        }
    }

    public static class TestCausalBootstrapOutput extends CEstOutput {
        /**
         * These three fields are static, so every instance shares them and each
         * testCausal_bootstrap run overwrites them.
         */
        public static double D_HVP;
        public static Array1D dom_prob;
        public static double dicernalbe_prob;

        public static class DOM_NUM {
            double value;
            int number;
        }

        public static class DOM_PROB {
            double value;
            double prob;

            public double getProb() {
                return prob;
            }
        }

        /**
         * Held per instance; copyTo hands a Bootstrap.dup() to subclasses such as
         * TestCorPleiOutput.
         */
        Bootstrap bootstrap = new Bootstrap();

        TestCausalBootstrapOutput() {
        }

        TestCausalBootstrapOutput(CEstOutput base) {
            base.copyTo(this);
        }

        void copyTo(TestCausalBootstrapOutput copy) {
            super.copyTo(copy);
            TestCausalBootstrapOutput.D_HVP = D_HVP;
            copy.bootstrap = bootstrap.dup();
        }

        public Bootstrap getBootstrap() {
            return bootstrap;
        }
    }

    /**
     * Runs samples resampled refits of result_random in parallel, each returning its gammas in
     * ascending order followed by the dominant group index or -1. The gamma columns fill the
     * Bootstrap summary and D_HVP = (mean difference)² / (sum of variances); the index column
     * gives dom_prob, each group's share of the runs that name a group.
     */
    public static TestCausalBootstrapOutput testCausal_bootstrap(CEstOutput result_random, int samples, ThreadQueue threadPool, long randSeed) {

        TestCausalBootstrapOutput result = new TestCausalBootstrapOutput(result_random);

        Array2D cup = new Array2D(new int[]{samples, result_random.gamma.length() + 1});
        ProgressBar progressBar1 = new ProgressBar.Builder().setTextRenderer("Bootstrap", "time").setInitialMax(samples).build();
        RandomGenerator rng = new Well44497b(randSeed);
        for (int i = 0; i < samples; i++) {
            int finalI = i;
            // Seeds come from one generator in loop order plus the run index, so the output
            // repeats for a given randSeed.
            int seed = finalI + rng.nextInt();
            threadPool.addTask((status, context) -> {
                Boot boot = new Boot(
                        result,
                        seed
                );

                Array1D array1D = boot.call();
                cup.set1D(finalI, array1D.toArrayi());
                progressBar1.step(1);
            });
        }
        threadPool.await();
        progressBar1.close();

        // each row: the sorted gammas followed by the dominant group index
        Array2D cup_gamma = cup.reshape(
                cup.length() / (result_random.gamma.length() + 1),
                result_random.gamma.length() + 1
        );
        result.bootstrap.meanMinClass = cup_gamma.get1D(0, 1).mean();
        result.bootstrap.meanMaxClass = cup_gamma.get1D(1, 1).mean();
        result.bootstrap.sdMinClass = cup_gamma.get1D(0, 1).std();
        result.bootstrap.sdMaxClass = cup_gamma.get1D(1, 1).std();
        result.bootstrap.minInterval = Utils.strConcat(R.quantile(cup_gamma.get1D(0, 1).toArrayi(), new double[]{0.025, 0.975}), "_");
        result.bootstrap.maxInterval = Utils.strConcat(R.quantile(cup_gamma.get1D(1, 1).toArrayi(), new double[]{0.025, 0.975}), "_");
        // Twice R.pt of |mean/sd|, with the variant count minus 1 as the second argument, gives
        // the reported two-sided value.
        result.bootstrap.pMin = R.pt(FastMath.abs(cup_gamma.get1D(0, 1).mean() / result.bootstrap.sdMinClass), result.paras.beta_ex.length() - 1, false) * 2.0;
        result.bootstrap.pMax = R.pt(FastMath.abs(cup_gamma.get1D(1, 1).mean() / result.bootstrap.sdMaxClass), result.paras.beta_ex.length() - 1, false) * 2.0;
        result.bootstrap.pMinPermut = 1.0 - FastMath.abs((double) (R.sum(R.where(cup_gamma.get1D(0, 1).toArrayi(), 0.0, R.Conditions.GREATER))
                - R.sum(R.where(cup_gamma.get1D(0, 1).toArrayi(), 0.0, R.Conditions.LESS))
        )) / samples;
        result.bootstrap.pMaxPermut = 1.0 - FastMath.abs((double) (R.sum(R.where(cup_gamma.get1D(1, 1).toArrayi(), 0.0, R.Conditions.GREATER))
                - R.sum(R.where(cup_gamma.get1D(1, 1).toArrayi(), 0.0, R.Conditions.LESS))
        )) / samples;
        // Example: means 0.3 and 0.1 with sds of 0.1 each give 0.04 / 0.02 = 2.
        TestCausalBootstrapOutput.D_HVP = FastMath.pow(
                result.bootstrap.meanMinClass - result.bootstrap.meanMaxClass, 2
        ) / (
                FastMath.pow(result.bootstrap.sdMinClass, 2) + FastMath.pow(result.bootstrap.sdMaxClass, 2)
        );


        TestCausalBootstrapOutput.dom_prob = new Array1D(result.paras.num_gamma);
        // Column 2 holds the dominant index; rows with -1 are skipped and the rest are counted per
        // group. For 100 runs with 60 naming group 0, 30 naming group 1 and 10 with -1, the counts
        // [60, 30] become [0.667, 0.333] and dicernalbe_prob is 0.667.
        for (int i = 0; i < samples; i++) {
            if (cup_gamma.get1D(2, 1).get(i) > -1) {
                TestCausalBootstrapOutput.dom_prob.set((int) cup_gamma.get1D(2, 1).get(i), TestCausalBootstrapOutput.dom_prob.get((int) cup_gamma.get1D(2, 1).get(i)) + 1);
            }
        }

        TestCausalBootstrapOutput.dom_prob = TestCausalBootstrapOutput.dom_prob.div(TestCausalBootstrapOutput.dom_prob.sum());
        TestCausalBootstrapOutput.dicernalbe_prob = TestCausalBootstrapOutput.dom_prob.max();

        return result;
    }


    /**
     * Task wrapper that runs boot on the given fit with its own seed.
     */
    private static class Boot implements Callable<Array1D> {
        int[] seq;
        Output bootInput;
        int randSeed;

        Boot(Output bootInput, int randSeed) {
            this.bootInput = bootInput;
            this.randSeed = randSeed;
        }

        @Override
        public Array1D call() {
            return boot(bootInput, randSeed);
        }
    }


    /**
     * Draws size row indexes with R.sample using seed, with true as the flag argument, and applies
     * the same rows to all four data arrays so each variant's values stay together. It then refits
     * with the inputs and flags of result.paras, not the fitted values.
     */
    private static Array1D boot(Output result, int seed) {

        int size = result.paras.beta_ex.length();
        // beta_ex.length() 个数的随机索引下标
        int[] ind = R.sample(R.intSeq(0, size - 1), size, true, seed);


        PleiClassifyInput paras = result.paras.dup();
        paras.beta_ex = result.paras.beta_ex.get(ind);
        paras.beta_ex_se = result.paras.beta_ex_se.get(ind);
        paras.beta_out = result.paras.beta_out.get(ind);
        paras.beta_out_se = result.paras.beta_out_se.get(ind);

        PleiClassifyOutput result0 = pleiClassify(paras);

        double[] sorted = result0.gamma.toArray();
        Arrays.sort(sorted);

        double dominant_group = -1;
        // When the fitted gammas have a std below thres, no group is named and -1 stays in the
        // last slot.
        if (result0.gamma.std() < paras.thres) {
            // the gammas coincide: no dominant group
        } else {
            // The last entry of R.order over the weights is taken as the group with the largest
            // weight.
            int largest_group = R.order(result0.pi_gamma.toArrayi())[result0.pi_gamma.length() - 1]; // 拿到最大的系统性
            for (int i = 0; i < result0.pi_gamma.length(); i++)
                if (i == largest_group) dominant_group = i;
        }
        // Output layout: num_gamma gammas in ascending order, then the dominant index; gammas
        // [0.3, 0.1] are stored as 0.1 then 0.3, followed by the index.
        Array1D re = new Array1D(result0.pi_gamma.length() + 1);
        for (int i = 0; i < result0.pi_gamma.length(); i++)
            re.set(i, sorted[i]);
        re.set(result0.pi_gamma.length(), dominant_group);
        return re;
    }


    /**
     * CHVPTest is R.pchisq of D_HVP with c as the second argument; CHVPTestRange repeats it at c −
     * 1.96·c_sd and c + 1.96·c_sd.
     */
    public static class TestCorPleiOutput extends TestCausalBootstrapOutput {
        public double CHVPTest;
        public double[] CHVPTestRange;

        TestCorPleiOutput(TestCausalBootstrapOutput base) {
            base.copyTo(this);
        }
    }

    public static TestCorPleiOutput testCorPlei(TestCausalBootstrapOutput params) {

        TestCorPleiOutput result = new TestCorPleiOutput(params);

        // Reads the static D_HVP, so the result reflects the latest testCausal_bootstrap run.
        // Example: c 1.2 and c_sd 0.1 give range points 1.004 and 1.396.
        result.CHVPTest = R.pchisq(TestCausalBootstrapOutput.D_HVP, params.c, false);
        result.CHVPTestRange = R.pchisq( // D_HVP c c_sd
                TestCausalBootstrapOutput.D_HVP,
                new Array1D(-1.96, 1.96).mul(params.c_sd).add(params.c).toArrayi(),
                false
        );

        return result;

    }

    /**
     * Counts true entries across every declared field of ParamUpdate by reflection, so a new
     * boolean[] field is counted with no change here, while a field of any other type fails the
     * cast. Example: the initEst flags give 1 + 2 + 1 = 4.
     */
    private static int numOfPara(ParamUpdate paramUpdate) {
        int sum = 0;

        try {
            Field[] fields = paramUpdate.getClass().getDeclaredFields();
            for (Field field : fields) {
                boolean[] fieldValue = (boolean[]) field.get(paramUpdate);
                for (boolean b : fieldValue) {
                    if (b) sum++;
                }
            }
        } catch (IllegalAccessException e) {
            // On an access failure the trace is printed and the count reached so far is returned.
            e.printStackTrace();
        }

        return sum;
    }

}
