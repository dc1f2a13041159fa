package edu.ixlaza.pmglab.simulation;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.kgga.command.setting.TimingGeneModelSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 本类用于模拟基因表达. For each gene, different genotypes within the population share a common gene expression profile, but this profile is influenced by age.
 */

public class GeneExpressionLiabilitySimulator {

    private double C_COMMON = 20; // The parameter for modeling common gene effects on gene expression (the peak year)
    private double D_COMMON = 20;  // The parameter for modeling common gene effects on gene expression (the midway parameter)
    private double A_COMMON = 1;  // The parameter for modeling common gene effects on gene expression (the expression level)
    private double EQTL_SCALE = 0.1;  // sqrt{alpha_t}, the scale of eQTL effects
    private double H_E_SQ_COMMON = 0.1;  // The parameter for modeling common gene effects on gene expression (the genetic variance of gene expression compared to the sum of genetic variance and random noise)
    private double H_G_SQ_LIABILITY = 0.3;  // The parameter for modeling common gene effects on liability (the genetic variance compared to the sum of genetic variance and random noise)
    private double W_T_LIABILITY = 1;  // Wt, the regression coefficients for  the gene expression to the liability
    private final Random random;

    /**
     * Constructor to set the simulation parameters.
     */
    public GeneExpressionLiabilitySimulator(double eQTL_Scale_VAR, double h_E_SQ_COMMON, double h_G_SQ_LIABILITY, double w_T_LIABILITY, Random random) {
        // The timing-curve parameters keep their defaults (C=20, D=20, A=1) until
        // setTimingGeneModel is called.
        this.EQTL_SCALE = eQTL_Scale_VAR;
        this.H_E_SQ_COMMON = h_E_SQ_COMMON;
        this.H_G_SQ_LIABILITY = h_G_SQ_LIABILITY;
        this.W_T_LIABILITY = w_T_LIABILITY;
        this.random = random;
    }

    /**
     * The scale width sets the peak height A, the peak time sets the centre C, and the amplitude
     * sets D, which is the divisor in the exponent.
     */
    public void setTimingGeneModel(TimingGeneModelSetting timingGeneModel) {
        this.A_COMMON = timingGeneModel.getScaleWidth();
        this.C_COMMON = timingGeneModel.getPeakTime();
        this.D_COMMON = timingGeneModel.getAmplitude();
    }

    private double calculateMeanExpressionProfile(double age) {
        // Avoid division by zero when D_COMMON is 0
        if (D_COMMON == 0) {
            // Fall back to the plain expression level A_COMMON
            return A_COMMON;
        }
        // Bell-shaped age profile that peaks at A_COMMON when age equals C_COMMON, with D_COMMON
        // setting its width. For example, A=1, C=20, D=20 gives 1.0 at age 20 and exp(-100/20),
        // about 0.0067, at age 30.
        return A_COMMON * Math.exp(-Math.pow(age - C_COMMON, 2) / D_COMMON);
    }

    private double calculatePopulationVariance(double[] data) {
        if (data == null || data.length < 2) {
            return 0.0;
        }
        double sum = 0.0;
        double sumSq = 0.0;
        int count = 0;

        for (double val : data) {
            if (!Double.isNaN(val) && !Double.isInfinite(val)) {
                sum += val;
                sumSq += val * val;
                count++;
            }
        }

        if (count < 2) {
            return 0.0;
        }

        double mean = sum / count;
        double meanSq = sumSq / count;
        // Population variance E[x^2] - E[x]^2 over finite values only, divided by count rather
        // than count-1. For example, {1, 2, 3} gives 14/3 - 4 = 2/3. Fewer than two finite values
        // yields 0.
        return meanSq - mean * mean;
    }

    private double calculatePopulationVariance(float[] data) {
        if (data == null || data.length == 0) {
            return 0.0;
        }
        int n = data.length;
        double sum = 0.0;
        for (double val : data) {
            sum += val;
        }
        double mean = sum / n;

        double sumSqDiff = 0.0;
        for (double val : data) {
            sumSqDiff += Math.pow(val - mean, 2);
        }
        return sumSqDiff / n;
    }

    /**
     * 1. Simulate the genetic component of gene expression (E_tx) for each of the T genes across NS individuals.
     *
     * @param genotypeCodes A list where each element is a byte[][] representing a gene's
     * genotype data. byte[e_t][i] stores the genotype of
     * individual 'i' for eQTL 'e' in gene 't'.
     * @param age           control the peak expression of a gene across the population
     * @return The simulated genetic expression values per gene for NS individuals.
     * Format: E_tx[t][x] where t is gene index, x is individual index.
     */
    public float[][] simuGeneExpression(List<byte[][]> genotypeCodes, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            // Empty or null input returns a 0x0 matrix before any random draw is made.
            return new float[0][0];
        }

        int numGenes = genotypeCodes.size();
        int numIndividuals = 0;
        for (byte[][] geneGenoArray : genotypeCodes) {
            if (geneGenoArray != null && geneGenoArray.length > 0 && geneGenoArray[0] != null && geneGenoArray[0].length > 0) {
                // The individual count comes from the first gene whose first eQTL row is
                // non-empty. Shorter rows in other genes contribute 0 past their end (see the
                // length check below). Longer rows are read only up to this count.
                numIndividuals = geneGenoArray[0].length; // Assume consistent NS across genes
                break;
            }
        }

        float[][] geneExpressionValues = new float[numGenes][numIndividuals];

        // Mean expression level (f(x) in formula, applied to all genotypes for a gene at a given age)
        double fx = calculateMeanExpressionProfile(age);
        int numEqtls = 0;

        // Iterate through each gene to simulate its expression 'E_tx[t,x]'
        for (int t = 0; t < numGenes; t++) {
            byte[][] geneGenoData = genotypeCodes.get(t); // Genometype data for current gene 't' (byte[e_t][i])
            numEqtls = geneGenoData.length; // Number of eQTLs for current gene 't'
            if (numIndividuals > 0 && numEqtls > 0 && geneGenoData[0] != null && geneGenoData[0].length != numIndividuals) {
                // Continue, as geneExpressionValues array is already sized for numIndividuals.
            }

            // Generate eQTL effects r_ti for the current gene t
            double[] r_ti_effects = new double[numEqtls];
            for (int i = 0; i < numEqtls; i++) {
                r_ti_effects[i] = EQTL_SCALE; // r_ti fix to the eQTL_Scale_VAR
            }

            // Array to store individual genetic values for the current gene 't', used for calculating sigma_1t^2
            double[] currentGeneIndividualGeneticValues = new double[numIndividuals];

            // First, calculate the basic genetic component for each individual for the current gene 't'
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double sumGeneticEffect = 0.0;
                for (int i = 0; i < numEqtls; i++) {
                    if (geneGenoData[i] != null && geneGenoData[i].length > indiv) {
                        byte genotype = geneGenoData[i][indiv];
                        // Negative genotype codes are treated as missing and add nothing.
                        if (genotype >= 0) {
                            sumGeneticEffect += genotype * fx * r_ti_effects[i];
                        }
                    }
                }
                geneExpressionValues[t][indiv] = (float) sumGeneticEffect;
                currentGeneIndividualGeneticValues[indiv] = sumGeneticEffect; // Store for Var(geneticComponent)
            }

            // Calculate variance of the genetic component for gene 't'
            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);

            // Calculate sigma_1t^2 (variance of random noise for gene 't')
            double sigma_1t_sq = (varGeneticComponent_t / H_E_SQ_COMMON) - varGeneticComponent_t;

            // Zero genetic variance, or any h of 1 or more, leaves the gene without noise. Zero
            // variance arises when genotypes are all equal, fx is 0, or there are fewer than two
            // individuals.
            if (sigma_1t_sq <= 0) {
                System.err.println("The variance of random noise for gene expression is less than 0");
                sigma_1t_sq = 0;
            }

            // From here the variable holds the standard deviation, not the variance, because
            // nextGaussian has unit variance.
            sigma_1t_sq = Math.sqrt(sigma_1t_sq);

            // Now, add the random noise epsilon_1t,x to each individual for the current gene 't'
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                // epsilon_1t,x component for the current gene 't' and individual 'x'
                double epsilon_1tx = random.nextGaussian() * sigma_1t_sq;
                geneExpressionValues[t][indiv] += (float) epsilon_1tx;
            }
        }

        return geneExpressionValues;
    }


    /**
     * Same model as the windowed overload, but every gene must be non-null and the first gene's
     * first row must exist. It also clamps a non-positive noise variance to zero.
     */
    public float[][] simuGeneExpression0(List<byte[][]> genotypeCodes, int startIndex, int endIndex, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0][0];
        }

        int numGenes = genotypeCodes.size();
        int totalIndividuals = genotypeCodes.get(0)[0].length; // Total NS

        int effectiveIndividuals = endIndex - startIndex;
        float[][] geneExpressionValues = new float[numGenes][effectiveIndividuals];

        // Mean expression level (f(x) in formula, applied to all genotypes for a gene at a given age)
        double fx = calculateMeanExpressionProfile(age);
        int numEqtls = 0;

        // Iterate through each gene to simulate its expression 'E_tx[t,x]'
        for (int t = 0; t < numGenes; t++) {
            byte[][] geneGenoData = genotypeCodes.get(t); // Genometype data for current gene 't' (byte[e_t][i])
            numEqtls = geneGenoData.length; // Number of eQTLs for current gene 't'

            // Generate eQTL effects r_ti for the current gene t
            double[] r_ti_effects = new double[numEqtls];
            for (int i = 0; i < numEqtls; i++) {
                r_ti_effects[i] = EQTL_SCALE; // r_ti fix to the eQTL_Scale_VAR
            }

            // Array to store individual genetic values for the current gene 't', used for calculating sigma_1t^2
            double[] currentGeneIndividualGeneticValues = new double[totalIndividuals];

            // First, calculate the basic genetic component for each individual for the current gene 't'
            for (int indiv = 0; indiv < totalIndividuals; indiv++) {
                double sumGeneticEffect = 0.0;
                for (int i = 0; i < numEqtls; i++) {
                    if (geneGenoData[i] != null && geneGenoData[i].length > indiv) {
                        byte genotype = geneGenoData[i][indiv];
                        if (genotype >= 0) {
                            sumGeneticEffect += genotype * fx * r_ti_effects[i];
                        }
                    }
                }

                // All individuals are scored for the variance, but only those in [startIndex,
                // endIndex) are stored.
                if (indiv >= startIndex && indiv < endIndex) {
                    geneExpressionValues[t][indiv - startIndex] = (float) sumGeneticEffect;
                }

                currentGeneIndividualGeneticValues[indiv] = sumGeneticEffect; // Store for Var(geneticComponent)
            }

            // Calculate variance of the genetic component for gene 't' over all individuals
            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);

            // Calculate sigma_1t^2 (variance of random noise for gene 't')
            double sigma_1t_sq = (varGeneticComponent_t / H_E_SQ_COMMON) - varGeneticComponent_t;

            if (sigma_1t_sq <= 0) {
                System.err.println("The variance of random noise for gene expression is less than 0");
                sigma_1t_sq = 0;
            }

            sigma_1t_sq = Math.sqrt(sigma_1t_sq);

            // Now, add the random noise epsilon_1t,x to each individual for the current gene 't'
            for (int indiv = 0; indiv < effectiveIndividuals; indiv++) {
                // epsilon_1t,x component for the current gene 't' and individual 'x'
                double epsilon_1tx = random.nextGaussian() * sigma_1t_sq;
                geneExpressionValues[t][indiv] += (float) epsilon_1tx;
            }
        }

        return geneExpressionValues;
    }


    /**
     * Simulates the genetic component of gene expression (E_tx) for each of the T genes across NS individuals.
     * <p>
     * The simulation for each gene follows the model:
     * E_tx = sum_{x\in I_t} R_x * f(x) * r_ti + epsilon_1t,x
     * Where:
     * - E_tx: Gene expression of gene 't' for individual 'x'.
     * - R_x: Genometype code (0, 1, or 2) for individual 'x' at the eQTL 'i' of gene 't'.
     * - f(x): Fitted expression level (assumed common for all individuals).
     * - r_ti: Scale of the eQTL effect (fixed to EQTL_SCALE).
     * - epsilon_1t,x: Independent Gaussian noise for gene 't' and individual 'x', scaled by sigma_1t.
     * - sigma_1t^2: Variance of the random noise for gene 't', calculated based on the variance
     * of the genetic component (sum_{x\in I_t} R_x * f(x) * r_ti) and heritability.
     *
     * @param genotypeCodes A list where each element is a byte[][] representing a gene's
     *                      genotype data. byte[e_t][i] stores the genotype of
     *                      individual 'i' for eQTL 'e' in gene 't'.
     * @return The simulated genetic expression values per gene for NS individuals.
     * Format: E_tx[t][x] where t is gene index, x is individual index.
     */
    public float[][] simuGeneExpression(List<byte[][]> genotypeCodes, int startIndex, int endIndex, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0][0];
        }
        // The end index must be strictly greater than the start index; for example, start 5 with
        // end 5 is rejected.
        if (startIndex < 0 || endIndex <= startIndex) {
            throw new IllegalArgumentException("Invalid start/end indices.");
        }

        int numGenes = genotypeCodes.size();
        int totalIndividuals = genotypeCodes.get(0)[0].length; // Total NS

        // A first gene with no individuals yields empty rows, one per gene.
        if (totalIndividuals == 0) {
            return new float[numGenes][0];
        }
        // Clamp the window to the available individuals. For example, with 1000 individuals, start
        // 900 and end 1200 become columns 900..999, which is 100 values.
        endIndex = Math.min(endIndex, totalIndividuals);

        int effectiveIndividuals = endIndex - startIndex;
        float[][] geneExpressionValues = new float[numGenes][effectiveIndividuals];

        // The mean expression level f(x) is assumed to be constant across the population for a given age.
        // We pre-calculate its effect on the genetic component for efficiency.
        double baseEffect = calculateMeanExpressionProfile(age) * EQTL_SCALE;

        // A reusable array to temporarily store the full genetic component for a gene across all individuals.
        // This is needed to calculate the variance (sigma_1t^2) needed for the noise term.
        double[] currentGeneIndividualGeneticValues = new double[totalIndividuals];

        // Iterate through each gene to simulate its expression.
        for (int geneIndex = 0; geneIndex < numGenes; geneIndex++) {
            byte[][] geneGenoData = genotypeCodes.get(geneIndex);
            if (geneGenoData == null || geneGenoData.length == 0) {
                // Null or empty genes keep an all-zero output row with no noise.
                continue;
            }
            int numEqtls = geneGenoData.length;

            for (int individualIndex = 0; individualIndex < totalIndividuals; individualIndex++) {
                double sumGeneticEffect = 0.0;

                for (int eqtlIndex = 0; eqtlIndex < numEqtls; eqtlIndex++) {
                    // Retrieve the genotype for this individual at this eQTL for this gene.
                    if (geneGenoData[eqtlIndex] == null || geneGenoData[eqtlIndex].length <= individualIndex) {
                        continue; // Skip if data is missing
                    }
                    byte genotype = geneGenoData[eqtlIndex][individualIndex];

                    // Skip if genotype is missing (coded as negative number).
                    if (genotype >= 0) {
                        sumGeneticEffect += genotype * baseEffect;
                    }
                }
                currentGeneIndividualGeneticValues[individualIndex] = sumGeneticEffect;

                // Only the requested subsection of individuals is kept in the result.
                if (individualIndex >= startIndex && individualIndex < endIndex) {
                    geneExpressionValues[geneIndex][individualIndex - startIndex] = (float) sumGeneticEffect;
                }
            }

            // Variance of the genetic component over all individuals.
            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);

            // The heritability must lie strictly inside (0,1). The check runs only once a gene
            // with data is reached, so a list of all-empty genes never triggers it.
            if (H_E_SQ_COMMON <= 0 || H_E_SQ_COMMON >= 1) {
                throw new IllegalStateException("Heritability (H_E_SQ_COMMON) must be between 0 and 1.");
            }

            // Calculate sigma_1t^2 (variance of random noise for gene geneIndex)
            double sigma_1t_sq = (varGeneticComponent_t / H_E_SQ_COMMON) - varGeneticComponent_t;
            // As in the other overloads, a non-positive noise variance is clamped to zero instead
            // of stopping the run. A gene with zero genetic variance therefore gets a row with no
            // noise added.
            if (sigma_1t_sq <= 0) {
                sigma_1t_sq = 0;
            }
            // Standard deviation for the random noise.
            double noiseStdDev = Math.sqrt(sigma_1t_sq);

            // Add random noise to form the final expression values for the specified subsection of individuals.
            if (noiseStdDev > 0) {
                for (int i = 0; i < effectiveIndividuals; i++) {
                    double noise = random.nextGaussian() * noiseStdDev;
                    geneExpressionValues[geneIndex][i] += (float) noise;
                }
            }
        }

        return geneExpressionValues;
    }

    /**
     * 2. Simulate total gene expression values as Gaussian draws whose mean and standard deviation
     * follow those of the genetic expression values, or a standard normal distribution.
     *
     * @param geneticExpressionValues The genetic expression values per gene for NS individuals.
     *                                Format: E_tx[t][x]
     * @param geneNum                 The number of genes to simulate.
     * @param useStandard             Whether to use mean 0 and standard deviation 1.
     * @return The total gene expression values for NS individuals.
     * Format: E_tx_total[t][x]
     */
    public float[][] simuGeneExpressionTotal(float[][] geneticExpressionValues, int geneNum, boolean useStandard) {
        if (geneticExpressionValues == null || geneticExpressionValues.length == 0) {
            return new float[0][0];
        }

        int numIndividuals = 0;
        // Columns are taken from the first input row, and only when geneNum is positive. The
        // pooled statistics cover every input gene over that many individuals.
        if (geneNum > 0 && geneticExpressionValues[0] != null) {
            numIndividuals = geneticExpressionValues[0].length;
        }

        DoubleArrayList doubleArrayList = new DoubleArrayList();

        for (int t = 0; t < geneticExpressionValues.length; t++) {
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                doubleArrayList.add(geneticExpressionValues[t][indiv]);
            }
        }

        // The output gene count is geneNum, which may differ from the input gene count. Values are
        // fresh draws that share only the pooled mean and SD with the input; they are not the
        // input plus noise.
        float[][] totalExpressionValues = new float[geneNum][numIndividuals];

        double mean = Descriptive.mean(doubleArrayList);
        // Sample variance around the pooled mean, then square-rooted into an SD on the next line.
        double sd = Descriptive.sampleVariance(doubleArrayList, mean);
        sd = Math.sqrt(sd);

        // The pooled statistics are computed even when they are overridden here.
        if (useStandard) {
            mean = 0;
            sd = 1;
        }

        // For each gene 't' and individual 'x'
        for (int t = 0; t < geneNum; t++) {
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                // epsilon_x component for individual 'x'
                double randNorm = random.nextGaussian();
                totalExpressionValues[t][indiv] = (float) (sd * randNorm + mean);
            }
        }

        return totalExpressionValues;
    }


    /**
     * 3. Simulate disease liability Z_x for each individual 'x' at the peak age (C_COMMON).
     * The simulation follows the model:
     * Z_x = sum_{t=1}^{T} w_t * E_tx + epsilon_x
     * Where:
     * - Z_x: Disease liability for individual 'x'.
     * - w_t: Regression coefficient for gene 't' to liability S.
     * - E_tx: total expression level of gene 't' for individual 'x'.
     * - epsilon_x: Gaussian noise component for individual 'x', scaled by sigma_x.
     * - sigma_x^2: Variance of the random noise, calculated from heritability and variance of genetic component.
     *
     * @param genotypeCodes The genotype data per gene, each element being {@code byte[e][i]}.
     * @return float[] An array storing the disease liability (Z_x) for each of the NS individuals.
     */
    public float[] simuLiability(List<byte[][]> genotypeCodes) {
        // At the peak age the profile equals A_COMMON whenever D_COMMON is non-zero, because
        // exp(0) = 1.
        return simulateLiabilityOptimized(genotypeCodes, C_COMMON);
    }

    /**
     * Optimized function to simulate the disease liability (Z_x) for a set of individuals.
     * <p>
     * Instead of first creating a large gene expression matrix, this version
     * calculates the liability for each gene and accumulates it directly, so intermediate
     * arrays need O(N) rather than O(T*N) memory.
     * <p>
     * The simulation model:
     * Z_x = sum_{t=1}^{T} (w_t * E_tx) + epsilon_x
     * Where:
     * - Z_x: Disease liability for individual 'x'.
     * - w_t: Regression coefficient for gene 't' (response coefficient for Wt).
     * - E_tx: Expression level of gene 't' for individual 'x' (genetic effect).
     * - epsilon_x: Gaussian noise component for individual 'x', scaled by sigma_eps_x.
     * - sigma_eps_x^2: Variance of the random noise, calculated to achieve a target heritability for the liability.
     *
     * @param genotypeCodes The input data, assumed to be pre-formatted.
     *                      The outer list corresponds to genes.
     *                      Each element is a byte[][] array {@code byte[e][i]} storing the genotype
     *                      for eQTL 'e' and individual 'i'.
     * @param age           The age of the individuals.
     * @return float[] An array storing the disease liability (Z_x) for each individual.
     */
    public float[] simulateLiabilityOptimized(List<byte[][]> genotypeCodes, double age) {
        // --- 1. Initial Input Validation and Setup ---
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0];
        }

        int numGenes = genotypeCodes.size();
        int numIndividuals = 0;

        // Infer the number of individuals from the first gene with data.
        for (byte[][] geneGenotype : genotypeCodes) {
            if (geneGenotype != null && geneGenotype.length > 0 && geneGenotype[0] != null && geneGenotype[0].length > 0) {
                numIndividuals = geneGenotype[0].length;
                break;
            }
        }

        if (numIndividuals == 0) {
            return new float[0];
        }

        // If heritability is zero, liability is just random noise.
        if (H_G_SQ_LIABILITY == 0) {
            // With zero liability heritability, genotypes only fix the individual count, and each
            // liability is a standard normal draw.
            float[] liabilities = new float[numIndividuals];
            for (int i = 0; i < numIndividuals; i++) {
                liabilities[i] = (float) random.nextGaussian();
            }
            return liabilities;
        }


        // --- 2. Initialize Accumulators for Liability Components ---
        // These arrays accumulate the total genetic and environmental components of liability for each individual.
        // Using double for better precision during summation.
        double[] totalGeneticComponent = new double[numIndividuals];
        double[] totalEnvironmentalComponent = new double[numIndividuals];


        // --- 3. Calculate Expression and Accumulate Liability Components Gene by Gene ---

        // The mean expression profile (f(x)) is calculated once as it's constant for a given age.
        double meanExpressionProfile = calculateMeanExpressionProfile(age);

        // Re-usable array to store data for a single gene to minimize allocations.
        double[] currentGeneGeneticValues = new double[numIndividuals];

        for (int geneIndex = 0; geneIndex < numGenes; geneIndex++) {
            byte[][] geneGenoData = genotypeCodes.get(geneIndex);
            if (geneGenoData == null || geneGenoData.length == 0) {
                continue; // Skip genes with no data.
            }

            int numEqtls = geneGenoData.length;

            // Generate eQTL effects (r_ti) for the current gene.
            double[] eqtlEffectSizes = new double[numEqtls];
            // Every eQTL gets the same size, 0.5 * |EQTL_SCALE|. For example, a scale of 0.05
            // gives 0.025. The absolute value keeps effects non-negative for a negative scale.
            for (int eqtlIndex = 0; eqtlIndex < numEqtls; eqtlIndex++) {
                // Fixed effect of 0.5.
                double effect = 0.5;
                // The magnitude is the absolute value scaled by the global eQTL_Scale_VAR.
                eqtlEffectSizes[eqtlIndex] = Math.abs(effect * EQTL_SCALE);
            }

            // Reset the accumulator for this gene's genetic values.
            Arrays.fill(currentGeneGeneticValues, 0.0);

            // Calculate the genetic expression component (E_tx) for each individual for this gene.
            for (int individualIndex = 0; individualIndex < numIndividuals; individualIndex++) {
                double sumGeneticEffect = 0.0;

                for (int eqtlIndex = 0; eqtlIndex < numEqtls; eqtlIndex++) {
                    if (geneGenoData[eqtlIndex] == null || geneGenoData[eqtlIndex].length <= individualIndex) {
                        continue;
                    }
                    byte genotype = geneGenoData[eqtlIndex][individualIndex];

                    // A genotype of 0 adds nothing anyway, so this matches the >= 0 test in the
                    // other methods.
                    if (genotype > 0) {
                        sumGeneticEffect += genotype * meanExpressionProfile * eqtlEffectSizes[eqtlIndex];
                    }
                }
                currentGeneGeneticValues[individualIndex] = sumGeneticEffect;
            }

            // Calculate the gene-specific environmental noise variance (Var(epsilon_ti)).
            // This is based on the variance of the genetic component for this gene and the target heritability.
            double varGeneticComponentForGene = calculatePopulationVariance(currentGeneGeneticValues);

            // If the genetic variance for this gene is zero or negative, it can't be used.
            // Also check for zero heritability to avoid division by zero in the next step.
            if (varGeneticComponentForGene <= 0 || H_E_SQ_COMMON == 0) {
                continue; // Skip to the next gene.
            }

            // Calculate sigma_1t_sq (variance of random noise for this gene's expression).
            double environmentalVariance = (varGeneticComponentForGene / H_E_SQ_COMMON) - varGeneticComponentForGene;

            // Reached only when H_E_SQ_COMMON is 1 or more. The whole gene, including its genetic
            // part, is then left out of the liability.
            if (environmentalVariance <= 0) {
                // This can happen if H_E_SQ_COMMON is > 1. Skip this gene's environmental component.
                System.err.println("Warning: Variance of random noise for gene expression is non-positive for gene " + geneIndex);
                continue;
            }
            double stdDevEnvironmentalNoise = Math.sqrt(environmentalVariance);


            // Now, accumulate this gene's contribution to the total liability components.
            for (int individualIndex = 0; individualIndex < numIndividuals; individualIndex++) {
                // Add the genetic effect of this gene, scaled by its weight (w_t).
                totalGeneticComponent[individualIndex] += (currentGeneGeneticValues[individualIndex] * W_T_LIABILITY);

                // Add the environmental noise of this gene, also scaled by its weight.
                // By linearity of covariance, Var(w_t * epsilon_ti) = w_t^2 * Var(epsilon_ti)
                double environmentalNoise = random.nextGaussian() * stdDevEnvironmentalNoise;
                totalEnvironmentalComponent[individualIndex] += environmentalNoise * W_T_LIABILITY;
            }
        }

        // --- 4. Calculate Final Noise Variance (sigma_eps_x^2) and Add to Liability ---

        // Calculate the overall variance of the total genetic and environmental components across all individuals.
        double varTotalGeneticLiability = calculatePopulationVariance(totalGeneticComponent);
        double varTotalEnvironmentalLiability = calculatePopulationVariance(totalEnvironmentalComponent);

        // Calculate the final noise variance required to match the target heritability for the liability score.
        // Formula: Var(epsilon_x) = [Var(Z_genetic) * (1 - H_G_SQ) / H_G_SQ] - Var(Z_environmental)
        double finalNoiseVariance = 0.0;
        if (H_G_SQ_LIABILITY > 0) {
            // Chosen so that Var(G) / (Var(G) + Var(Env) + Var(final)) equals H_G_SQ_LIABILITY,
            // treating the three parts as uncorrelated. For example, Var(G)=2, Var(Env)=5 and
            // H=0.1 give 2*0.9/0.1 - 5 = 13, and 2/(2+5+13) = 0.1.
            finalNoiseVariance = (varTotalGeneticLiability * (1.0 - H_G_SQ_LIABILITY) / H_G_SQ_LIABILITY) - varTotalEnvironmentalLiability;
        }

        double stdDevFinalNoise = 0.0;
        if (finalNoiseVariance > 0) {
            stdDevFinalNoise = Math.sqrt(finalNoiseVariance);
        } else {
            // Here the accumulated gene noise alone already meets or exceeds the required noise,
            // so no extra term is added. The realised ratio is then at or below H_G_SQ_LIABILITY.
            System.err.println("Warning: The variance of random noise for liability is non-positive.");
        }

        // Finally, add the overall noise term and sum up all components for the final liability score.
        float[] liabilities = new float[numIndividuals];
        for (int i = 0; i < numIndividuals; i++) {
            // Draws are consumed only when there is final noise to add.
            double finalNoise = (stdDevFinalNoise > 0) ? (random.nextGaussian() * stdDevFinalNoise) : 0.0;

            // Z_x = Genetic_Component_x + Environmental_Component_x + Final_Noise_x
            liabilities[i] = (float) (totalGeneticComponent[i] + totalEnvironmentalComponent[i] + finalNoise);
        }

        return liabilities;
    }


    /**
     * Main method to demonstrate the usage of the GeneExpressionLiabilitySimulator class.
     */
    public static void main(String[] args) {
        int numGenes = 100;
        int numIndividuals = 100000; // NS
        int maxEqtlsPerGene = 5; // Max number of eQTLs per gene for data generation

        Random random = new Random();

        // The arguments are the eQTL scale 0.05, expression heritability 0.25, liability
        // heritability 0.1 and weight 1.
        GeneExpressionLiabilitySimulator simulator = new GeneExpressionLiabilitySimulator(0.05, 0.25, 0.1, 1, random);

        // Generate dummy simulation data as byte[e_t][i]
        // Each byte can be 0, 1, or 2 (genotype code)
        List<byte[][]> genotypeCodes = new ArrayList<>();
        for (int g = 0; g < numGenes; g++) {
            // nextInt(5) + 1 gives 1 to 5 eQTLs per gene.
            int numEqtlsForThisGene = random.nextInt(maxEqtlsPerGene) + 1; // 1 to maxEqtlsPerGene
            byte[][] geneData = new byte[numEqtlsForThisGene][numIndividuals];
            for (int e = 0; e < numEqtlsForThisGene; e++) {
                for (int i = 0; i < numIndividuals; i++) {
                    // Randomly assign genotype 0, 1, or 2
                    geneData[e][i] = (byte) random.nextInt(3);
                }
            }
            genotypeCodes.add(geneData);
        }

        double age = 20;

        DoubleList errorVariances = new DoubleList(); // To store sigma_1t^2 for each gene

        System.out.println("--- Simulating Genetic Component of Gene Expression (Function 1) ---");
        float[][] geneticExpr = simulator.simuGeneExpression(genotypeCodes, age);
        System.out.println("Generated genetic expression for " + geneticExpr.length + " genes and " + (geneticExpr.length > 0 && geneticExpr[0] != null ? geneticExpr[0].length : 0) + " individuals.");
        System.out.println("Error variances (sigma_1t^2) for each gene: " + errorVariances);
        if (geneticExpr.length > 0 && geneticExpr[0] != null && geneticExpr[0].length > 0) {
            System.out.println("Example genetic expression (Gene 0, Indiv 0): " + geneticExpr[0][0]);
        }
        System.out.println();

        System.out.println("--- Simulating Total Gene Expression (Function 2) ---");
        // Asks for ten times as many genes as were simulated, drawn from a standard normal.
        float[][] totalExpr = simulator.simuGeneExpressionTotal(geneticExpr, numGenes * 10, true);
        System.out.println("Generated total expression for " + totalExpr.length + " genes and " + (totalExpr.length > 0 && totalExpr[0] != null ? totalExpr[0].length : 0) + " individuals.");
        if (totalExpr.length > 0 && totalExpr[0] != null && totalExpr[0].length > 0) {
            System.out.println("Example total expression (Gene 0, Indiv 0): " + totalExpr[0][0]);
            if (geneticExpr.length > 0 && geneticExpr[0] != null && geneticExpr[0].length > 0 && errorVariances.size() > 0) {
                // Check consistency for the first individual of the first gene if its error variance is valid
                double gene0ErrVar = errorVariances.get(0);
                if (!Double.isNaN(gene0ErrVar) && gene0ErrVar > 0 && !Double.isInfinite(gene0ErrVar)) {
                    System.out.println("Difference (should be epsilon_1,0,0): " + (totalExpr[0][0] - geneticExpr[0][0]));
                } else {
                    System.out.println("Error variance for gene 0 is " + gene0ErrVar + ", difference may not be a simple epsilon.");
                }
            }
        }
        System.out.println();

        System.out.println("--- Simulating Disease Liability (Function 3) ---");
        // Using the optimized method for demonstration
        float[] liabilities = simulator.simulateLiabilityOptimized(genotypeCodes, age);
        System.out.println("Generated liabilities for " + liabilities.length + " individuals.");
        if (liabilities.length > 0) {
            System.out.println("Example liability (Indiv 0): " + liabilities[0]);
        }
        System.out.println();

        System.out.println("--- Testing Edge Case: Heritability = 0 ---");
        double original_H_E_SQ_COMMON = 0.05;
    }
}
