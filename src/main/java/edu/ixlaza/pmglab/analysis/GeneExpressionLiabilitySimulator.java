package edu.ixlaza.pmglab.analysis;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import edu.ixlaza.pmglab.container.list.DoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Include functions for simulation of gene expression and disease.
 */
public class GeneExpressionLiabilitySimulator {
    // Default parameters that are used for simulation of gene expression
    private double A_COMMON = 10;
    private double C_COMMON = 20;
    private double D_COMMON = 20;
    private double EQTL_Scale = 0.1; // Used for the genetic effect of genotypes
    private double H_E_SQ_COMMON = 0.1; // Heritability of gene expression

    // Default parameters that are used for simulation of disease
    private double H_G_SQ_LIABILITY = 0.3; // Heritability of disease
    private double W_T_LIABILITY = 1.0;// Used for the effect of gene expression

    private Random random;

    public GeneExpressionLiabilitySimulator(double a_COMMON, double c_COMMON, double d_COMMON, double eQTL_Scale_VAR, double h_E_SQ_COMMON, double h_G_SQ_LIABILITY, double w_T_LIABILITY, Random random) {
        this.A_COMMON = a_COMMON;
        this.C_COMMON = c_COMMON;
        this.D_COMMON = d_COMMON;
        this.EQTL_Scale = eQTL_Scale_VAR;
        this.H_E_SQ_COMMON = h_E_SQ_COMMON;
        this.H_G_SQ_LIABILITY = h_G_SQ_LIABILITY;
        this.W_T_LIABILITY = w_T_LIABILITY;
        this.random = random;
    }

    /**
     * Calculate the mean expression potential f(x) at a given developmental stage (age).
     * f(x) = A * exp(-(x-C)^2 / D)
     * Note: If D is 0, f(x) = A.
     */
    private double calculateMeanExpressionProfile(double age) {
        // D of 0 would divide by zero, so the profile is treated as flat at A.
        if (this.D_COMMON == 0) {
            return this.A_COMMON;
        }
        // Gaussian-shaped curve peaking at age C with height A; with A = 10, C = 20, D = 20, age
        // 20 gives 10 and age 30 gives 10 * exp(-5), about 0.067.
        return this.A_COMMON * Math.exp(-Math.pow(age - this.C_COMMON, 2) / this.D_COMMON);
    }

    /**
     * Calculate the population variance of an array of double values.
     * Variance is the average of the squared differences from the Mean.
     */
    private double calculatePopulationVariance(double[] data) {
        // Null or empty input gives 0, which makes the callers' noise-variance check fail and
        // throw.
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
        // Divides by n, not n - 1.
        return sumSqDiff / n; // Population variance
    }

    // Overloaded version for float arrays, converting to double for calculation
    private double calculatePopulationVariance(float[] data) {
        if (data == null || data.length == 0) return 0.0;
        int n = data.length;
        double sum = 0.0;
        for (float val_f : data) {
            sum += (double) val_f;
        }
        double mean = sum / n;
        double sumSqDiff = 0.0;
        for (float val_f : data) {
            sumSqDiff += Math.pow((double) val_f - mean, 2);
        }
        return sumSqDiff / n;
    }


    public float[][] simuGeneExpression(List<byte[][]> genotypeCodes, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0][0];
        }

        int numGenes = genotypeCodes.size();
        // The individual count comes from the first gene whose first eQTL row is non-empty; rows
        // of other lengths are read only up to their own length, and missing positions add
        // nothing.
        int numIndividuals = 0;
        for (byte[][] geneGenoArray : genotypeCodes) {
            if (geneGenoArray != null && geneGenoArray.length > 0 && geneGenoArray[0] != null && geneGenoArray[0].length > 0) {
                numIndividuals = geneGenoArray[0].length;
                break;
            }
        }

        // If no gene has data, numIndividuals stays 0 and each gene gets an empty row.
        float[][] geneExpressionValues = new float[numGenes][numIndividuals];
        double fx = calculateMeanExpressionProfile(age); // f(x)

        int numEqtls = 0;

        for (int t = 0; t < numGenes; t++) {
            byte[][] geneGenoData = genotypeCodes.get(t);
            // A null gene entry throws here; only simuLiability tolerates null genes.
            numEqtls = geneGenoData.length;

            if (numIndividuals > 0 && numEqtls > 0 && geneGenoData[0] != null && geneGenoData[0].length != numIndividuals) {
            }

            double[] r_ti_effects = new double[numEqtls];
            for (int i = 0; i < numEqtls; i++) {
                r_ti_effects[i] = this.EQTL_Scale; // * fx is applied during accumulation
            }

            double[] currentGeneIndividualGeneticValues = new double[numIndividuals];

            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double sumGeneticEffect = 0;
                for (int i = 0; i < numEqtls; i++) {
                    if (geneGenoData[i] != null && geneGenoData[i].length > indiv) {
                        byte genotype = geneGenoData[i][indiv];
                        // Negative codes are skipped and contribute nothing; codes are multiplied
                        // in directly, so a code of 2 counts twice a code of 1.
                        if (genotype >= 0) { // Assuming -1 is missing
                            // Effect per eQTL is code * f(x) * EQTL_Scale; with f(x) = 10 and
                            // scale 0.1, code 2 adds 2.0.
                            sumGeneticEffect += genotype * fx * r_ti_effects[i];
                        }
                    }
                }
                geneExpressionValues[t][indiv] = (float) sumGeneticEffect;
                currentGeneIndividualGeneticValues[indiv] = sumGeneticEffect; // store for variance calculation
            }

            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);
            // Noise variance is chosen so genetic / (genetic + noise) equals H_E_SQ_COMMON: var/h
            // - var = var*(1-h)/h. With var = 2 and h = 0.1 this gives 18. A zero genetic variance
            // (e.g. all genotypes equal or f(x) = 0) or h >= 1 makes this non-positive and throws
            // an IllegalStateException.
            double sigma_1t_sq = varGeneticComponent_t / this.H_E_SQ_COMMON - varGeneticComponent_t;

            // A non-positive noise variance is treated as a fatal error
            if (sigma_1t_sq <= 0) {
                throw new IllegalStateException("The variance of random noise for gene expression is less than 0");
            }
            // From here on the variable holds a standard deviation, not a variance, despite its
            // name.
            sigma_1t_sq = Math.sqrt(sigma_1t_sq); // standard deviation for noise

            // Add noise to each individual's expression value for the current gene
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double epsilon_1tx = random.nextGaussian() * sigma_1t_sq;
                geneExpressionValues[t][indiv] += (float) epsilon_1tx;
            }
        }
        return geneExpressionValues;
    }

    public float[][] simuGeneExpression(List<byte[][]> genotypeCodes, int startIndex, int endIndex, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0][0];
        }

        int numGenes = genotypeCodes.size();
        // Total individual count is taken from the first eQTL row of the first gene; that gene
        // must be non-null with at least one row, otherwise this line throws.
        int totalIndividuals = genotypeCodes.get(0)[0].length;
        // The returned range is [startIndex, endIndex); endIndex must not be below startIndex and
        // must not exceed totalIndividuals for the copy below to cover the range.
        int effectiveIndividuals = endIndex - startIndex;
        float[][] geneExpressionValues = new float[numGenes][effectiveIndividuals];
        double fx = calculateMeanExpressionProfile(age);

        int numEqtls = 0;

        for (int t = 0; t < numGenes; t++) {
            byte[][] geneGenoData = genotypeCodes.get(t);
            numEqtls = geneGenoData.length;

            double[] r_ti_effects = new double[numEqtls];
            for (int i = 0; i < numEqtls; i++) {
                r_ti_effects[i] = this.EQTL_Scale; // * fx is applied during accumulation
            }

            // The variance is computed over all individuals, only the requested range is returned
            double[] currentGeneIndividualGeneticValues = new double[totalIndividuals];

            for (int indiv = 0; indiv < totalIndividuals; indiv++) {
                double sumGeneticEffect = 0;
                for (int i = 0; i < numEqtls; i++) {
                    if (geneGenoData[i] != null && geneGenoData[i].length > indiv) {
                        byte genotype = geneGenoData[i][indiv];
                        if (genotype >= 0) {
                            sumGeneticEffect += genotype * fx * r_ti_effects[i];
                        }
                    }
                }
                if (indiv >= startIndex && indiv < endIndex) {
                    geneExpressionValues[t][indiv - startIndex] = (float) sumGeneticEffect;
                }
                currentGeneIndividualGeneticValues[indiv] = sumGeneticEffect;
            }

            // Variance over all individuals, not just the returned slice, so the noise scale stays
            // the same whichever range is requested.
            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);
            double sigma_1t_sq;

            // Calculate sigma_1t_sq for the common H_E_SQ value
            sigma_1t_sq = varGeneticComponent_t / this.H_E_SQ_COMMON - varGeneticComponent_t;

            // A non-positive noise variance is treated as a fatal error
            if (sigma_1t_sq <= 0) {
                throw new IllegalStateException("The variance of random noise for gene expression is less than 0");
            }
            sigma_1t_sq = Math.sqrt(sigma_1t_sq); // standard deviation for noise

            // Add noise to each individual's expression value for the current gene
            for (int indiv = 0; indiv < effectiveIndividuals; indiv++) {
                double epsilon_1tx = random.nextGaussian() * sigma_1t_sq;
                geneExpressionValues[t][indiv] += (float) epsilon_1tx;
            }
        }
        return geneExpressionValues;
    }

    public float[][] simuGeneExpressionTotal(float[][] geneticExpressionValues, int geneNum, boolean useStandard) {
        if (geneticExpressionValues == null || geneticExpressionValues.length == 0) {
            return new float[0][0];
        }
        int numIndividuals = 0;
        // Row length is taken from the first input row only and used for every input row, so all
        // rows must be at least that long; geneNum of 0 or less yields no columns.
        if (geneNum > 0 && geneticExpressionValues[0] != null) {
            numIndividuals = geneticExpressionValues[0].length;
        }

        DoubleArrayList allValues = new DoubleArrayList();

        for (int t = 0; t < geneticExpressionValues.length; t++) {
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                allValues.add(geneticExpressionValues[t][indiv]);
            }
        }

        // The output is pure Gaussian noise with geneNum rows, independent of the input values
        // apart from their pooled mean and spread.
        float[][] totalExpressionValues = new float[geneNum][numIndividuals];

        double mean = Descriptive.mean(allValues);
        // This is a variance (n - 1 denominator) until the square root below turns it into a
        // standard deviation.
        double sd = Descriptive.sampleVariance(allValues, mean);
        sd = Math.sqrt(sd);

        // With useStandard, the pooled statistics are discarded and values are drawn from N(0, 1).
        if (useStandard) {
            mean = 0;
            sd = 1;
        }

        for (int t = 0; t < geneNum; t++) {
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double randNorm = random.nextGaussian();
                totalExpressionValues[t][indiv] = (float) (randNorm * sd + mean);
            }
        }

        return totalExpressionValues;
    }
    public float[] simuLiability(List<byte[][]> genotypeCodes, double age) {
        if (genotypeCodes == null || genotypeCodes.isEmpty()) {
            return new float[0]; // If no genes are present, liability cannot be calculated from expression.
        }

        int numGenes = genotypeCodes.size();
        int numIndividuals = 0;

        // Determine the number of individuals from the first gene with non-empty genotype data.
        for (byte[][] geneGenoArray : genotypeCodes) {
            if (geneGenoArray != null && geneGenoArray.length > 0 && geneGenoArray[0] != null && geneGenoArray[0].length > 0) {
                numIndividuals = geneGenoArray[0].length;
                break;
            }
        }

        // Genes whose first eQTL row is null or empty do not set the count; if none has data there
        // is nothing to simulate.
        if (numIndividuals == 0) {
            return new float[0]; // No individuals to simulate liability for.
        }

        // Store the genetic component and the total expression values (genetic + noise) for each gene and individual.
        // These will be used in the final liability calculation.
        float[][] allGenesGeneticComponent = new float[numGenes][numIndividuals];
        float[][] allGenesTotalExpression = new float[numGenes][numIndividuals];

        // Pre-calculate f(x) for the given age, as it's constant for all calculations in this call.
        double fx = calculateMeanExpressionProfile(age);

        // Loop through each gene to simulate its expression
        for (int t = 0; t < numGenes; t++) {
            byte[][] geneGenoData = genotypeCodes.get(t); // Get genotype data for the current gene
            // A null gene gets no eQTLs, so its genetic component and variance are 0 and the noise
            // check below throws.
            int numEqtls = geneGenoData == null ? 0 : geneGenoData.length;

            if (geneGenoData != null && numEqtls > 0 && geneGenoData[0] != null && geneGenoData[0].length != numIndividuals) {
            }

            // --- Set r_ti for the current gene ---
            // r_ti is the same fixed effect for every eQTL of the gene.
            double[] r_ti_effects = new double[numEqtls];
            for (int i = 0; i < numEqtls; i++) {
                // `r_ti_effects` will be multiplied by `fx` during expression accumulation.
                r_ti_effects[i] = 0.5; // can be modified
                // Effect per eQTL is 0.5 * |EQTL_Scale|; with EQTL_Scale 0.05 and f(x) 10, a
                // genotype code of 2 adds 2 * 10 * 0.025 = 0.5.
                r_ti_effects[i] = Math.abs(r_ti_effects[i] * EQTL_Scale);
            }

            // Store the pure genetic component (sum_s) for each individual for variance calculation
            double[] currentGeneIndividualGeneticValues = new double[numIndividuals];

            // --- Calculate the genetic component of E_tx for individual x at gene t ---
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double sumGeneticEffect = 0; // Accumulates sum_{i=1}^{N_t} (E_ti * r_ti * f(x))
                for (int i = 0; i < numEqtls; i++) {
                    if (geneGenoData[i] != null && geneGenoData[i].length > indiv) {
                        byte genotype = geneGenoData[i][indiv];
                        // Only positive genotype codes contribute to expression.
                        if (genotype > 0) {
                            sumGeneticEffect += genotype * 1.0 * fx * r_ti_effects[i];
                        }
                    }
                }

                // Store the genetic component for variance calculation later
                allGenesGeneticComponent[t][indiv] = (float) sumGeneticEffect;
                currentGeneIndividualGeneticValues[indiv] = sumGeneticEffect;
            }

            // --- Add Random Noise to Genetic Expression per gene (Function 2's logic applied here) ---
            // Calculate var_Genetic_Component_t (var(sum_{i=1}^{N_t} (E_ti r_ti f(x)))) across all individuals for THIS GENE
            double varGeneticComponent_t = calculatePopulationVariance(currentGeneIndividualGeneticValues);

            // Calculate sigma_1t^2 for the current gene's noise
            double sigma_1t_sq = varGeneticComponent_t / this.H_E_SQ_COMMON - varGeneticComponent_t;

            // A non-positive noise variance is treated as a fatal error
            if (sigma_1t_sq <= 0) {
                throw new IllegalStateException("The variance of random noise for gene expression is less than 0");
            }
            sigma_1t_sq = Math.sqrt(sigma_1t_sq); // Standard deviation for the gene's noise

            // Add the generated noise (epsilon_1tx) to each individual's expression value for the current gene
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                double epsilon_1tx = random.nextGaussian() * sigma_1t_sq; // epsilon_1tx ~ N(0, sigma_1t^2)

                // E_tx = (Genetic Component) + epsilon_1tx
                allGenesTotalExpression[t][indiv] = allGenesGeneticComponent[t][indiv] + (float) epsilon_1tx;
            }
        }

        // --- (Function 3's logic applied here) ---
        // --- Calculate Liability: L_x = sum_{t=1}^G w_t * E_tx ---
        // First, compute L_x for all individuals without the final noise term (epsilon_2x).
        float[] liabilities = new float[numIndividuals];
        // Holds the noise-free liability, whose variance is the heritable part of the target
        // ratio.
        double[] totalGeneticComponentForLiabilitySum = new double[numIndividuals]; // For var(Genetic Component) of L_x

        for (int indiv = 0; indiv < numIndividuals; indiv++) {
            double sum_w_E_tx = 0; // Sum for L_x (E_tx)
            double sum_w_Genetic_tx = 0; // Sum for L_x (Genetic Component)

            // All genes are assumed to have w_t = W_T_LIABILITY for this model.
            for (int t = 0; t < numGenes; t++) {
                float expr_t_indiv = allGenesTotalExpression[t][indiv]; // Total simulated expression
                float genetic_expr_t_indiv = allGenesGeneticComponent[t][indiv]; // Pure genetic component for this gene/indiv

                // Every gene uses the same weight, so the liability is W_T_LIABILITY times the
                // plain sum of expressions.
                sum_w_E_tx += W_T_LIABILITY * expr_t_indiv;
                sum_w_Genetic_tx += W_T_LIABILITY * genetic_expr_t_indiv;
            }
            liabilities[indiv] = (float) sum_w_E_tx;
            totalGeneticComponentForLiabilitySum[indiv] = sum_w_Genetic_tx;
        }

        // Calculate Var(L_x) and Var(w_t * E_tx term)
        double varTotalGeneticLiability = calculatePopulationVariance(totalGeneticComponentForLiabilitySum);
        // Variance of the summed total expression, measured before epsilon_2 is added; it already
        // contains every gene's expression noise.
        double varTotalExpressionLiability = calculatePopulationVariance(liabilities); // var(L_x) before final noise

        // Calculate sigma_epsilon_2^2 for the liability noise
        double sigma_epsilon2_sq = varTotalGeneticLiability / this.H_G_SQ_LIABILITY - varTotalExpressionLiability;
        if (sigma_epsilon2_sq <= 0) {
            System.err.println("The variance of random noise for liability is less than 0");
            System.exit(1);
        }
        sigma_epsilon2_sq = Math.sqrt(sigma_epsilon2_sq); // Standard deviation for liability's noise

        // Finally, add epsilon_2x to each individual's liability
        for (int indiv = 0; indiv < numIndividuals; indiv++) {
            // NaN liabilities are left as NaN rather than receiving noise.
            if (!Double.isNaN(liabilities[indiv])) { // Only add noise if initial liability wasn't NaN (due to a NaN expression value)
                double epsilon_2x = random.nextGaussian() * sigma_epsilon2_sq; // epsilon_2x ~ N(0, sigma_epsilon_2^2)
                liabilities[indiv] += (float) epsilon_2x;
            }
        }

        return liabilities;
    }

    // --- Usage Example ---
    public static void main(String[] args) {
        int numGenes = 100; // Genes
        int numIndividuals = 100000; // Individuals
        int maxEqtlsPerGene = 5; // Max eQTLs per gene (actual number varies per gene)

        Random random = new Random();
        // Arguments in order are A, C, D, EQTL_Scale, expression heritability, liability
        // heritability and gene weight.
        GeneExpressionLiabilitySimulator simulator = new GeneExpressionLiabilitySimulator(10, 20, 20, 0.05, 0.25, 0.1, 1.0, random);

        List<byte[][]> genotypeCodes = new ArrayList<>();
        for (int g = 0; g < numGenes; g++) {
            // Each gene gets between 1 and maxEqtlsPerGene eQTL rows.
            int numEqtlsForThisGene = random.nextInt(maxEqtlsPerGene) + 1; // Random number of eQTLs (1 to max)
            byte[][] geneData = new byte[numEqtlsForThisGene][numIndividuals];
            for (int e = 0; e < numEqtlsForThisGene; e++) {
                for (int i = 0; i < numIndividuals; i++) {
                    // Genotypes: 0, 1, 2.
                    geneData[e][i] = (byte) random.nextInt(3);
                }
            }
            genotypeCodes.add(geneData);
        }

        // Simulate at age 20
        double age = 20;

        // Nothing fills this list, so the printouts below report it as empty and skip the
        // difference check.
        DoubleList errorVariances = new DoubleList();

        System.out.println("--- Simulating Genetic Component of Gene Expression (Function 1) ---");
        float[][] geneticExpr = simulator.simuGeneExpression(genotypeCodes, age);
        System.out.println("Generated genetic expression for " + geneticExpr.length + " genes and " + (geneticExpr.length > 0 && geneticExpr[0] != null ? geneticExpr[0].length : 0) + " individuals.");
        System.out.println("Error variances (sigma_1t^2) for each gene: " + errorVariances);
        if (geneticExpr.length > 0 && geneticExpr[0] != null && geneticExpr[0].length > 0) {
            System.out.println("Example genetic expression (Gene 0, Indiv 0): " + geneticExpr[0][0]);
        }
        System.out.println();


        System.out.println("--- Simulating Total Gene Expression (Function 2) ---");
        // The gene count asked for is ten times the input genes; output rows do not correspond to
        // input genes.
        float[][] totalExpr = simulator.simuGeneExpressionTotal(geneticExpr, numGenes * 10, true);
        System.out.println("Generated total expression for " + totalExpr.length + " genes and " + (totalExpr.length > 0 && totalExpr[0] != null ? totalExpr[0].length : 0) + " individuals.");
        if (totalExpr.length > 0 && totalExpr[0] != null && totalExpr[0].length > 0) {
            System.out.println("Example total expression (Gene 0, Indiv 0): " + totalExpr[0][0]);
            if (geneticExpr.length > 0 && geneticExpr[0] != null && geneticExpr[0].length > 0 && errorVariances.size() > 0) {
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
        float[] liabilities = simulator.simuLiability(genotypeCodes, age);
        System.out.println("Generated liabilities for " + liabilities.length + " individuals.");
        if (liabilities.length > 0) {
            System.out.println("Example liability (Indiv 0): " + liabilities[0]);
        }
        System.out.println();

        System.out.println("--- Testing Edge Case: Heritability = 0 ---");
        double original_H_E_SQ_COMMON = 0.05;

    }

}
