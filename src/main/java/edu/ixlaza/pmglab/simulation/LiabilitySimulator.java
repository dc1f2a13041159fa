/*
 * Simulates liabilities for two linked phenotypes from a genotype matrix whose rows are variants
 * and whose columns are individuals. simuLiabilityP1 sums first-order genotype codes, pairwise
 * products and three-way products per individual, then adds environmental noise and optional
 * confounding noise, scaled so the genetic share of variance matches the configured heritability,
 * and records its variance components in a caller-supplied array. Each simuLiabilityP2 overload
 * repeats the genetic sum for its own variants, can add pleiotropic effects of shared variants,
 * and combines the result with a causal term b times the P1 liability plus noise. Both P2
 * overloads read P1's variance array, its liabilities and the confounder field left on this
 * instance, so P1 must run first on the same instance with the same arrays.
 */
package edu.ixlaza.pmglab.simulation;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeCausalSetting;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeVariantSetting;

import java.util.Random;
import java.util.stream.IntStream;

public class LiabilitySimulator {
    /**
     * Shared state between calls. simuLiabilityP1 fills it with one standard normal confounder per
     * individual when P1 has confounding and clears it otherwise. Both simuLiabilityP2 overloads
     * read it whenever they add confounding, drawing their own when P1 left none; the
     * heritability-0 branch of the first overload overwrites it with draws scaled by its SD.
     */
    double[] confoundingLiabilities;

    /**
     * Every random draw in this class happens in a sequential loop, while the parallel streams
     * only compute genetic sums, so for the same inputs a seeded generator yields the same order
     * of draws.
     */
    private final Random random;

    public LiabilitySimulator(Random random) {
        this.random = random;
    }

    /**
     * 计算其总体方差
     */
    private double calculatePopulationVariance(double[] data) {
        if (data == null || data.length == 0) {
            return 0.0; // Variance of empty or null array is ambiguous, 0 is safe.
        }
        // Uses two passes, mean first and then squared deviations, and divides by n rather than
        // n-1; for {1, 2, 3} the mean is 2, the squared deviations sum to 1+0+1=2, and the
        // variance is 2/3≈0.667.
        int n = data.length;

        // 1. Calculate the Mean (E[X])
        double sum = 0.0;
        for (double val : data) {
            sum += val;
        }
        double mean = sum / n;

        // 2. Calculate the Sum of Squared Differences from the Mean (Sum[(x_i - mean)^2])
        double sumSqDiff = 0.0;
        for (double val : data) {
            sumSqDiff += Math.pow(val - mean, 2);
        }

        // 3. Divide by the total number of values (N)
        return sumSqDiff / n;
    }
    /**
     * 计算其总体方差
     */
    private double calculatePopulationVariance(float[] data) {
        if (data == null || data.length == 0) {
            return 0.0; // Variance of empty or null array is ambiguous, 0 is safe.
        }
        int n = data.length;

        // 1. Calculate the Mean (E[X])
        double sum = 0.0;
        // Each float is widened to double, so the sums accumulate in double precision exactly as
        // in the double overload.
        for (double val : data) {
            sum += val;
        }
        double mean = sum / n;

        // 2. Calculate the Sum of Squared Differences from the Mean (Sum[(x_i - mean)^2])
        double sumSqDiff = 0.0;
        for (double val : data) {
            sumSqDiff += Math.pow(val - mean, 2);
        }

        // 3. Divide by the total number of values (N)
        return sumSqDiff / n;
    }

    /**
     * Draws standard normal confounders for P2 when P1 left none.
     */
    private void drawMissingConfounders(int numIndividuals) {
        // A non-null field holds P1's unscaled standard normal draws and is kept as is; fresh
        // draws happen only when the field is null, so its length must still cover the individual
        // count that P2 passes in.
        if (confoundingLiabilities == null) {
            confoundingLiabilities = new double[numIndividuals];
            for (int indiv = 0; indiv < numIndividuals; indiv++) {
                confoundingLiabilities[indiv] = random.nextGaussian();
            }
        }
    }

    /**
     * 生成phenotype1的表型值
     *
     * @param modeVariantNum 从基因型数组末尾算起，一阶、一至二阶、一至三阶效应所用变异的累计个数
     * @return 模拟的潜在表型数组
     */
    public float [] simuLiabilityP1(PhenotypeVariantSetting phenotype1Variants, float[][] genotypeCodes, int[] modeVariantNum, double [] availableVar) {
        // Confounders are kept only when this P1 draws them, so a later P2 otherwise draws its own.
        confoundingLiabilities = null;
        // A null matrix returns an empty array; the field has already been cleared, so a later P2
        // call draws its own confounders.
        if (genotypeCodes == null) {
            return new float[0];
        }
        // The individual count comes from the first variant row, so every row indexed below needs
        // at least that many entries.
        int numIndividuals = genotypeCodes[0].length;
        if (numIndividuals == 0) {
            return new float[0];
        }

        float [] liabilities = new float[numIndividuals];
        // 获得总体信息
        double H2_P1 = phenotype1Variants.getHeritability();
        // Heritability and confounding are both fractions of total liability variance; the
        // environmental fraction is whatever remains, 1 - h2 - c.
        double varConfoundingP1 = phenotype1Variants.getConfounding();

        // 如果heritability=0, 随机生成标准正态分布即可
        if (H2_P1 == 0) {
            // With zero heritability the liability is pure noise with total variance 1; for c =
            // 0.2 the confounder SD is sqrt(0.2)≈0.447 and the environmental SD is
            // sqrt(0.8)≈0.894, so 0.2 + 0.8 = 1.
            if (varConfoundingP1 == 0) {
                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    liabilities[indiv] = (float) random.nextGaussian();
                }
            } else {
                // Confounders are stored unscaled, standard normal, so drawMissingConfounders in
                // the second P2 overload can rescale them with its own SD.
                confoundingLiabilities = new double[numIndividuals];
                double stdConfounding = Math.sqrt(varConfoundingP1);
                double envorConfounding = Math.sqrt(1 - varConfoundingP1);
                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    confoundingLiabilities[indiv] = random.nextGaussian();
                    liabilities[indiv] = (float) (random.nextGaussian() * envorConfounding + confoundingLiabilities[indiv] * stdConfounding);
                }

                SetupApplication.GlobalLogger.info("The confounding variance, environmental variance are {} and {}, respectively to meet the heritability of 0.", varConfoundingP1, 1-varConfoundingP1);

            }
            return liabilities;
        }

        // 按照个体全局并行计算表型值的细节
        IntStream.range(0, numIndividuals).parallel().forEach(indiv->{
            double sumGeneticEffect = 0; // Use double accumulator, then cast to float
            // 1. 单阶突变效应
            // 下标range [genotypeCodes.length - modeVariantNum[0], genotypeCodes.length)
            for (int j = genotypeCodes.length - modeVariantNum[0]; j < genotypeCodes.length; j++) {
                float genotype = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype)) {
                    // Gene 1 - 基因型变异编码效应
                    sumGeneticEffect += genotype;
                }

            }

            // 2. 两阶突变效应
            int start = genotypeCodes.length - modeVariantNum[1];
            // Pairs use i > j, so each unordered pair in the range counts once; 70 rows give
            // 70*69/2 = 2415 products per individual, and a NaN in either code drops that pair.
            int end = genotypeCodes.length - modeVariantNum[0];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            sumGeneticEffect += genotype1 * genotype2;
                        }
                    }
                }
            }

            // 3. 三阶突变效应
            start = genotypeCodes.length - modeVariantNum[2];
            // Triples use j < i < k inside [start, end), so 10 rows give C(10,3) = 120 products,
            // each skipped if any of its three codes is NaN.
            end = genotypeCodes.length - modeVariantNum[1];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            for (int k = i + 1; k < end; k++) {
                                float genotype3 = genotypeCodes[k][indiv];
                                if (!Float.isNaN(genotype3))
                                sumGeneticEffect += genotype1 * genotype2 * genotype3;
                            }
                        }
                    }
                }
            }

            // At this point the array holds only the genetic sums, which is what the variance
            // below measures before any noise is added.
            liabilities[indiv] = (float) sumGeneticEffect;
        });

        // 计算总体遗传部分对表型的贡献（总体遗传贡献比例）的方差 --> sigma_g^2
        double varGeneticLiabilityP1 = calculatePopulationVariance(liabilities);
        // 计算总体环境及机会的贡献（方差） --> sigma_g_2
        // P_XG为合并的遗传和环境的总和
        // sigma_g_2 / P_XG = H2_P1       sigma_P_XG + sigma_g_2 = V_g_1/H2_P1
        // random variance = 1-H2_P1 - varConfoundingP1 = varEnv
        // sigma_g_2 = (V_g_1/h2_p1 - V_g_1) * random variance = V_g_1 * random variance / h2_p1
        double confoundingP1 = Math.sqrt(varConfoundingP1 * varGeneticLiabilityP1 / H2_P1);
        // This is still a variance here: 4·(1-0.5-0.1)/0.5 = 3.2, so 4 + 0.8 + 3.2 = 8 matches the
        // total.
        double environmentalP1 = (varGeneticLiabilityP1) * (1 - H2_P1 - varConfoundingP1)/ H2_P1;

        // Layout read by the P2 overloads: [0] genetic variance, [1] environmental variance, [2]
        // confounding SD rather than variance, and [3] the final total variance written further
        // down.
        if(availableVar!=null && availableVar.length > 1){
            availableVar[0] = varGeneticLiabilityP1;
            availableVar[1] = environmentalP1;
            availableVar[2] = confoundingP1;
        }
        // The variance is turned into an SD only after it has been stored, so availableVar[1]
        // keeps the variance.
        environmentalP1 = Math.sqrt(environmentalP1);

        SetupApplication.GlobalLogger.info("The genetic variance, environmental variance are {} and {}, respectively to meet the heritability of {}.",varGeneticLiabilityP1, environmentalP1*environmentalP1, H2_P1);

        // The negated test also catches NaN, because sqrt of a negative value is NaN; any h2 + c ≥
        // 1, for example 0.6 + 0.4, ends the process here.
        if (!(environmentalP1 > 0)) {
            System.err.println("The variance of random noise for liability is less than 0");
            System.exit(1);
        }
        // The array is allocated only when confounding is present; otherwise the field stays null
        // from the reset at the top, and a later P2 call draws its own confounders.
        if (confoundingP1 > 0) {
            confoundingLiabilities = new double[numIndividuals];
        }
        for (int indiv = 0; indiv < numIndividuals; indiv++) {
            // A NaN entry keeps its NaN value and consumes no random draws, which shifts the draw
            // sequence for the individuals after it.
            if (!Double.isNaN(liabilities[indiv])) { // Check original sum before adding noise
                // Add random noise
                double epsilon_2x;
                // Two draws per individual: the confounder first, then the environmental noise, so
                // this ordering fixes which values a seeded run produces.
                if (confoundingP1 > 0) {
                    confoundingLiabilities[indiv] = random.nextGaussian(); // 混杂因素的正态分布生成
                    epsilon_2x = random.nextGaussian() * environmentalP1 + confoundingLiabilities[indiv]*confoundingP1; // 环境noise的正态分布生成
                } else {
                    epsilon_2x = random.nextGaussian() * environmentalP1; // 环境noise的正态分布生成
                }

                liabilities[indiv] += (float) epsilon_2x;
            }
        }
        // 所有noise加合后的最终总方差
        if(availableVar!=null){
            // This is the measured variance of the finished liabilities, about 8 in the example
            // above; the second P2 overload uses it as V_Liab1.
            availableVar[3] = calculatePopulationVariance(liabilities);
        }

        return liabilities;
    }

    /**
     * Scales P2 from its own heritability: the total variance is the unique genetic variance
     * divided by the heritability that is left after both pleiotropy shares, and the causal effect
     * b is added on top with beta fixed at 1. It reads availableVar[0] from P1 and needs
     * availableLiability to hold P1's liabilities for at least as many individuals as there are
     * genotype columns.
     */
    public float [] simuLiabilityP2(PhenotypeCausalSetting causalSetting, PhenotypeVariantSetting phenotype2Variants, float[][] genotypeCodes, int[] modeVariantNumShared, int[] modeVariantNumUnique, double [] availableVar , int sharedSusceptibilityVarNum, float[] availableLiability ) {
        // Unlike P1, this overload does not reset the confounder field, so whatever P1 left there
        // is reused below.
        if (genotypeCodes == null) {
            return new float[0];
        }
        int numIndividuals = genotypeCodes[0].length;
        if (numIndividuals == 0) {
            return new float[0];
        }

        float [] liabilities = new float[numIndividuals];
        // 获得总体信息
        double H2_P2 = phenotype2Variants.getHeritability();
        double varConfoundingP2 = phenotype2Variants.getConfounding();

        // 如果heritability=0, 随机生成标准正态分布即可
        if (H2_P2 == 0) {
            // This has the same unit-variance split as in P1.
            if (varConfoundingP2 == 0) {
                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    liabilities[indiv] = (float) random.nextGaussian();
                }
            } else {

                // Here the stored confounders are already multiplied by their SD, so they replace
                // any unscaled draws that P1 left in the field.
                confoundingLiabilities = new double[numIndividuals];
                double stdConfounding = Math.sqrt(varConfoundingP2);
                double envorConfounding = Math.sqrt(1 - varConfoundingP2);

                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    confoundingLiabilities[indiv] = random.nextGaussian() * stdConfounding;
                    liabilities[indiv] = (float) (random.nextGaussian() * envorConfounding + confoundingLiabilities[indiv]);
                }

                SetupApplication.GlobalLogger.info("The confounding variance, environmental variance are {} and {}, respectively to meet the heritability of 0.", varConfoundingP2, 1-varConfoundingP2);

            }
            return liabilities;
        }

        // 按照个体全局并行计算表型值的细节
        IntStream.range(0, numIndividuals).parallel().forEach(indiv->{
            double sumGeneticEffect = 0; // Use double accumulator, then cast to float

            // 1. 单阶突变效应
            // 下标range [genotypeCodes.length - modeVariantNumUnique[0], genotypeCodes.length)
            for (int j = genotypeCodes.length - modeVariantNumUnique[0]; j < genotypeCodes.length; j++) {
                float genotype = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype)) {
                    // Gene 1 - 基因型变异编码效应
                    sumGeneticEffect += genotype;
                }

            }

            // 2. 两阶突变效应
            int start = genotypeCodes.length - modeVariantNumUnique[1];
            int end = genotypeCodes.length - modeVariantNumUnique[0];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            sumGeneticEffect += genotype1 * genotype2;
                        }
                    }
                }
            }

            // 3. 三阶突变效应
            start = genotypeCodes.length - modeVariantNumUnique[2];
            end = genotypeCodes.length - modeVariantNumUnique[1];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            for (int k = i + 1; k < end; k++) {
                                float genotype3 = genotypeCodes[k][indiv];
                                if (!Float.isNaN(genotype3))
                                    sumGeneticEffect += genotype1 * genotype2 * genotype3;
                            }
                        }
                    }
                }
            }

            liabilities[indiv] = (float) sumGeneticEffect;
        });

        double beta = 1;
        // The variance is taken before the pleiotropic terms are added, so it covers only the
        // unique variants.
        double varGeneticLiabilityP2 = calculatePopulationVariance(liabilities);
        // For H2 = 0.5, direct 0.1 and random 0.05, the retained heritability is 0.35; with Vg =
        // 3.5 the total variance below becomes 3.5/0.35 = 10.
        double retainedHeritabilityP2 = H2_P2 - causalSetting.getDirectPleiotropyHeritability() - causalSetting.getRandPleiotropyHeritability();

        // $V_{Liab2}$: Total variance of P2 liability
        double varLiabilityP2 = varGeneticLiabilityP2 / retainedHeritabilityP2;

        double proportion = causalSetting.getPleiotropyIVProportion();
        double causalEffect = causalSetting.getCausalEffect(); // $b$
        double meanEta = 0, varEta = 0;
        boolean hasPlieo = false;
        if(proportion > 0){

            // availableVar[0] is P1's genetic variance; with direct 0.1, V = 10, proportion 0.5
            // and P1 Vg = 4, this gives 0.1·10/0.5/4 = 0.5, so meanEta = sqrt(0.5)≈0.707.
            meanEta = causalSetting.getDirectPleiotropyHeritability() * varLiabilityP2 / proportion / availableVar[0];
            meanEta = Math.sqrt(meanEta);
            varEta = causalSetting.getRandPleiotropyHeritability() * varLiabilityP2 / proportion / availableVar[0];
            hasPlieo = true;

            double sdEta = Math.sqrt(varEta);
            // One effect N(meanEta, varEta) is drawn per shared variant, and pairs and triples
            // below take the effect of their first member j; sharedSusceptibilityVarNum must cover
            // every j read, or the array lookup throws.
            double [] plieos = new double[sharedSusceptibilityVarNum];

            for (int j = 0; j < plieos.length; j++) {
                plieos[j] = random.nextGaussian();
                plieos[j] = meanEta+ plieos[j]*sdEta;
            }

            IntStream.range(0, numIndividuals).parallel().forEach(indiv->{
                // Shared counts are absolute end indices from the start of the matrix: first-order
                // rows are [0, shared[0]), pairs lie in [shared[0], shared[1]) and triples in
                // [shared[1], shared[2]).
                for (int j = 0; j < modeVariantNumShared[0]; j++) {
                    float genotype = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype)) {
                        // Gene 1 - 基因型变异编码效应
                        liabilities[indiv] += plieos[j]*genotype;
                    }

                }

                // 2. 两阶突变效应
                for (int j = modeVariantNumShared[0]; j < modeVariantNumShared[1]; j++) {
                    float genotype1 = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype1)) {
                        for (int i = j + 1; i < modeVariantNumShared[1]; i++) {
                            float genotype2 = genotypeCodes[i][indiv];
                            if (!Float.isNaN(genotype2)) {
                                liabilities[indiv] += plieos[j]*genotype1 * genotype2;
                            }
                        }
                    }
                }

                // 3. 三阶突变效应
                for (int j = modeVariantNumShared[1]; j < modeVariantNumShared[2]; j++) {
                    float genotype1 = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype1)) {
                        for (int i = j + 1; i < modeVariantNumShared[2]; i++) {
                            float genotype2 = genotypeCodes[i][indiv];
                            if (!Float.isNaN(genotype2)) {
                                for (int k = i + 1; k < modeVariantNumShared[2]; k++) {
                                    float genotype3 = genotypeCodes[k][indiv];
                                    if (!Float.isNaN(genotype3))
                                        liabilities[indiv] += plieos[j]*genotype1 * genotype2 * genotype3;
                                }
                            }
                        }
                    }
                }

            });
        }

        // Confounding scale and residual environmental variance derived from the total P2 liability variance
        double confoundingP2 = Math.sqrt(varConfoundingP2 * varLiabilityP2);
        // For V = 10, H2 = 0.5 and c = 0.1, the confounder SD is sqrt(1) = 1 and the environmental
        // variance is 10·0.4 = 4, giving an SD of 2; H2 + c ≥ 1 ends the process below.
        double environmentalP2 = varLiabilityP2 * (1 - H2_P2 - varConfoundingP2);
        environmentalP2 = Math.sqrt(environmentalP2);

        SetupApplication.GlobalLogger.info("The genetic variance, environmental variance are {} and {}, respectively to meet the heritability of {}.", varGeneticLiabilityP2, environmentalP2*environmentalP2, H2_P2);

        if (!(environmentalP2 > 0)) {
            System.err.println("The variance of random noise for liability is less than 0");
            System.exit(1);
        }

        // drawMissingConfounders keeps P1's standard normal confounders if any exist, so P1 and P2
        // share one confounder per individual; otherwise it draws fresh ones.
        if (confoundingP2 > 0) {
            drawMissingConfounders(numIndividuals);
        }
        // Combine components, adjusting the first component
        for (int indiv = 0; indiv < numIndividuals; indiv++) {
            // For non-NaN entries the result is b·x1 + value + noise; NaN entries stay NaN and
            // receive neither the causal term nor noise.
            if (!Double.isNaN(liabilities[indiv])) { // Check original sum before adding noise
                // Add random noise
                double epsilon_2x;
                // These are the confounders of P1 when it had any, so that P1 and P2 share one
                // confounder per person.
                if (confoundingP2 > 0) {
                    epsilon_2x = random.nextGaussian() * environmentalP2 + confoundingLiabilities[indiv]*confoundingP2; // 环境noise的正态分布生成
                } else {
                    epsilon_2x = random.nextGaussian() * environmentalP2; // 环境noise的正态分布生成
                }

                // x = b * x_1 + beta * x_without_b + noise
                // 这里的 availableLiability[indiv] 即 x_1
                liabilities[indiv] = (float) (causalEffect * availableLiability[indiv] + beta * liabilities[indiv] + epsilon_2x);
            }
        }

        return liabilities;
    }

    /**
     * Derives P2's total variance from the causal heritability, V2 = b²·V_Liab1 / causal h2, then
     * solves for the beta that scales the unique genetic sum so the total genetic share equals H2.
     * It reads availableVar[0..3] as P1 filled them and availableLiability as P1's liabilities,
     * and it reduces the confounding it adds by what b already carries through the P1 confounder.
     */
    public float [] simuLiabilityP2(PhenotypeCausalSetting causalSetting, PhenotypeVariantSetting phenotype2Variants, float[][] genotypeCodes, int[] modeVariantNumShared, int[] modeVariantNumUnique, float[] availableLiability , int sharedSusceptibilityVarNum, double [] availableVar) {
        if (genotypeCodes == null) {
            return new float[0];
        }
        int numIndividuals = genotypeCodes[0].length;
        if (numIndividuals == 0) {
            return new float[0];
        }

        float [] liabilities = new float[numIndividuals];
        // 获得总体信息
        double H2_P2 = phenotype2Variants.getHeritability();
        double varConfoundingP2 = phenotype2Variants.getConfounding();

        // 如果heritability=0, 随机生成标准正态分布即可
        if (H2_P2 == 0) {
            // This has the same unit-variance split as in P1.
            if (varConfoundingP2 == 0) {
                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    liabilities[indiv] = (float) random.nextGaussian();
                }
            } else {
                double stdConfounding = Math.sqrt(varConfoundingP2);
                double envorConfounding = Math.sqrt(1 - varConfoundingP2);
                // If P1 drew confounders, they are reused unscaled here and multiplied by
                // stdConfounding below, so the zero-heritability P2 is correlated with P1 through
                // them.
                drawMissingConfounders(numIndividuals);

                for (int indiv = 0; indiv < numIndividuals; indiv++) {
                    // Reuses the confounders of P1 when it had any, so P2 here is correlated with
                    // the P1 liability through them.
                    liabilities[indiv] = (float) (random.nextGaussian() * envorConfounding + confoundingLiabilities[indiv]*stdConfounding);
                }

                SetupApplication.GlobalLogger.info("The confounding variance, environmental variance are {} and {}, respectively to meet the heritability of {}.", varConfoundingP2, 1-varConfoundingP2, H2_P2);

            }
            return liabilities;
        }

        // 按照个体全局并行计算表型值的细节
        IntStream.range(0, numIndividuals).parallel().forEach(indiv->{
            double sumGeneticEffect = 0; // Use double accumulator, then cast to float

            // 1. 单阶突变效应
            // 下标range [genotypeCodes.length - modeVariantNumUnique[0], genotypeCodes.length)
            for (int j = genotypeCodes.length - modeVariantNumUnique[0]; j < genotypeCodes.length; j++) {
                float genotype = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype)) {
                    // Gene 1 - 基因型变异编码效应
                    sumGeneticEffect += genotype;
                }

            }

            // 2. 两阶突变效应
            int start = genotypeCodes.length - modeVariantNumUnique[1];
            int end = genotypeCodes.length - modeVariantNumUnique[0];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            sumGeneticEffect += genotype1 * genotype2;
                        }
                    }
                }
            }

            // 3. 三阶突变效应
            start = genotypeCodes.length - modeVariantNumUnique[2];
            end = genotypeCodes.length - modeVariantNumUnique[1];
            for (int j = start; j < end; j++) {
                float genotype1 = genotypeCodes[j][indiv];
                if (!Float.isNaN(genotype1)) {
                    for (int i = j + 1; i < end; i++) {
                        float genotype2 = genotypeCodes[i][indiv];
                        if (!Float.isNaN(genotype2)) {
                            for (int k = i + 1; k < end; k++) {
                                float genotype3 = genotypeCodes[k][indiv];
                                if (!Float.isNaN(genotype3))
                                    sumGeneticEffect += genotype1 * genotype2 * genotype3;
                            }
                        }
                    }
                }
            }

            liabilities[indiv] = (float) sumGeneticEffect;
        });

        // --- 1. Total Variance of P2 ($V_{Liab2}$) ---
        // b^2 * V_Liab1 = H2_P1_2 * V_Liab2  --->  V_Liab2 = b^2 * V_Liab1 / H2_P1_2
        // where H2_P1_2 is the Causal Heritability explained by P1
        double H2_P1_2 = causalSetting.getCausalHeritability();
        double causalEffect = causalSetting.getCausalEffect();
        // Use the total P1 liability variance $V_{Liab1}$ stored in availableVar[3]
        double varLiabilityP2 = causalEffect * causalEffect * availableVar[3] / H2_P1_2;
        // --- 2. Determine Beta Scalar ($\beta$) ---
        // Extract parameters and constants
        double proportion = causalSetting.getPleiotropyIVProportion();
        // The variance is measured before any pleiotropic terms are added, and it is the
        // denominator of beta² below.
        double varGeneticLiabilityP2 = calculatePopulationVariance(liabilities);
        double directPleioH2ToP2 = causalSetting.getDirectPleiotropyHeritability(); // h..*
        double randPleioH2ToP2 = causalSetting.getRandPleiotropyHeritability();     // Δh..*

        double meanEta = 0;
        double varEta = 0;

        boolean hasPlieo = false;
        // When proportion is 0 or less, meanEta and varEta stay 0, and the beta formula reduces to
        // charging b²·V_Liab1G for the causal path alone.
        if(proportion > 0){
            // mean_eta = sqrt(h..* * V_Liab2 / (V_Liab1G * d))
            meanEta = Math.sqrt((directPleioH2ToP2 * varLiabilityP2) / (proportion * availableVar[0]));
            // var_eta = (Δh..* * V_Liab2) / (V_Liab1G * d)
            varEta = (randPleioH2ToP2 * varLiabilityP2) / (proportion * availableVar[0]);
            hasPlieo = true;

            double sdEta = Math.sqrt(varEta);
            // One effect is drawn per shared variant, indexed by the row j of the first member;
            // sharedSusceptibilityVarNum must cover every j read.
            double [] plieos = new double[sharedSusceptibilityVarNum];

            for (int j = 0; j < plieos.length; j++) {
                plieos[j] = random.nextGaussian();
                plieos[j] = meanEta+ plieos[j]*sdEta;
            }

            // This uses the same absolute shared-row ranges as the other overload, with each task
            // writing only its own individual's slot.
            IntStream.range(0, numIndividuals).parallel().forEach(indiv->{
                for (int j = 0; j < modeVariantNumShared[0]; j++) {
                    float genotype = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype)) {
                        // Gene 1 - 基因型变异编码效应
                        liabilities[indiv] += plieos[j]*genotype;
                    }

                }

                // 2. 两阶突变效应
                for (int j = modeVariantNumShared[0]; j < modeVariantNumShared[1]; j++) {
                    float genotype1 = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype1)) {
                        for (int i = j + 1; i < modeVariantNumShared[1]; i++) {
                            float genotype2 = genotypeCodes[i][indiv];
                            if (!Float.isNaN(genotype2)) {
                                liabilities[indiv] += plieos[j]*genotype1 * genotype2;
                            }
                        }
                    }
                }

                // 3. 三阶突变效应
                for (int j = modeVariantNumShared[1]; j < modeVariantNumShared[2]; j++) {
                    float genotype1 = genotypeCodes[j][indiv];
                    if (!Float.isNaN(genotype1)) {
                        for (int i = j + 1; i < modeVariantNumShared[2]; i++) {
                            float genotype2 = genotypeCodes[i][indiv];
                            if (!Float.isNaN(genotype2)) {
                                for (int k = i + 1; k < modeVariantNumShared[2]; k++) {
                                    float genotype3 = genotypeCodes[k][indiv];
                                    if (!Float.isNaN(genotype3))
                                        liabilities[indiv] += plieos[j]*genotype1 * genotype2 * genotype3;
                                }
                            }
                        }
                    }
                }

            });
        }

        // beta^2 = (H2_P2 * V_Liab2 - V_Liab1G * [ (b + mean_eta)^2 + var_eta ] * d - b^2 * V_Liab1G * (1 - d)) / V_P2_Genetic_Residual
        double totalGeneticLiabilityP2 = H2_P2 * varLiabilityP2; // V_P2_Total_Genetic_Component

        // Numerator: Total Genetic - Directly Used Genetic - Causally Attributed Genetic
        double beta2 = totalGeneticLiabilityP2
                - (availableVar[0] * ( (Math.pow(causalEffect + meanEta, 2) + varEta) * proportion + (causalEffect * causalEffect) * (1 - proportion) ));

        // With H2 = 0.5, V2 = 20, P1 Vg = 4, b = 0.5, proportion 0 and a unique variance of 2:
        // beta² = (10 - 4·0.25)/2 = 4.5, so beta ≈ 2.121.
        beta2 /= varGeneticLiabilityP2;
        // A negative beta² means P1's causal and pleiotropic contributions already exceed the
        // genetic variance budget H2·V2, so no real scale exists.
        if (beta2 < 0) {
            System.err.println("The variance of the unique genetic part for liability is less than 0");
            System.exit(1);
        }

        // --- 3. Confounding scale, reduced by the confounding already carried over through P1 ---
        double confoundingP2 = Math.sqrt(varConfoundingP2 * varLiabilityP2) - causalEffect*availableVar[2];

        // Residual environmental variance: total P2 variance minus the genetic part,
        // the squared confounding term and the P1 environmental variance passed on through b
        double environmentalP2  = varLiabilityP2  - (
                (H2_P2 * varLiabilityP2) +
                        Math.pow(confoundingP2 + causalEffect*availableVar[2], 2) +
                        (causalEffect * causalEffect) * availableVar[1]
        );

        // Because confoundingP2 + b·availableVar[2] equals sqrt(c·V2), the squared term is just
        // c·V2. With c = 0.1, V2 = 20 and P1's SD 0.894, confoundingP2 = 1.414 - 0.447 ≈ 0.967,
        // and env = 20 - 10 - 2 - 0.25·3.2 = 7.2.
        if (environmentalP2 <= 0) {
            System.err.println("The variance of random noise for liability is less than 0");
            System.exit(1);
        }

        // This logs the environmental value as a variance, before the square root that follows.
        SetupApplication.GlobalLogger.info("The genetic variance, confounding variance, environmental variance are {} {} and {}, respectively to meet the heritability of {}.",
                varGeneticLiabilityP2,
                varConfoundingP2,
                environmentalP2,
                H2_P2);

        // Combine components, adjusting the first component
        environmentalP2 = Math.sqrt(environmentalP2);
        // beta multiplies the whole value computed above for each individual, and the log has
        // already reported the unscaled unique variance.
        double beta = Math.sqrt(beta2);
        // When b times P1's confounding SD already meets or exceeds the target SD, confoundingP2
        // is zero or negative, and P2 gets no extra confounder term beyond what arrives through
        // b·x1.
        if (confoundingP2 > 0) {
            drawMissingConfounders(numIndividuals);
        }
        for (int indiv = 0; indiv < numIndividuals; indiv++) {
            if (!Double.isNaN(liabilities[indiv])) { // Check original sum before adding noise
                // Add random noise
                double epsilon_2x;
                if (confoundingP2 > 0) {
                    // These confounders are the same per-person draws that P1 used whenever P1 had
                    // confounding, so the total loading on that confounder is confoundingP2 +
                    // b·(P1 SD).
                    epsilon_2x = random.nextGaussian() * environmentalP2 + confoundingLiabilities[indiv]*confoundingP2; // 环境noise的正态分布生成
                } else {
                    epsilon_2x = random.nextGaussian() * environmentalP2; // 环境noise的正态分布生成
                }

                // x = b * x_1 + beta * x_without_b + noise
                // 这里的 availableLiability[indiv] 即 x_1
                liabilities[indiv] = (float) (causalEffect * availableLiability[indiv] + beta * liabilities[indiv] + epsilon_2x);
            }
        }

        return liabilities;
    }

    /**
     * Builds a 100-variant by 100000-individual matrix of random genotype codes and runs the P1
     * simulation on it, printing the result count and the first liability.
     */
    public static void main(String[] args) {
        // --- Configuration ---
        int numGenes = 100; // Number of genes per chromosome
        int numIndividuals = 100000; // Number of individuals
        int maxEqtlsPerGene = 5; // Max eQTLs per gene

        // --- Initialize ---
        Random random = new Random();


        // Initialize simulators
        LiabilitySimulator liabilitySimulator = new LiabilitySimulator(random);

        int numEqtlsForThisGene = 100;
        // geneData format: [eQTL_index][individual_index]
        float[][] geneData = new float[numEqtlsForThisGene][numIndividuals];
        // nextInt(3) picks 0, 1 or 2 with equal probability, so each code has mean 1 and variance
        // 2/3.
        for(int e = 0; e < numEqtlsForThisGene; e++) {
            for(int i=0; i<numIndividuals; i++) {
                // eQTL codings are 0, 1 or 2
                geneData[e][i] = random.nextInt(3);
            }
        }

        double age = 20.0;
        DoubleList liabilityCovariates = new DoubleList();

        // --- Simulate Disease Liability (Function 3) ---
        System.out.println("--- Simulating Disease Liability (Function 3) ---");
        // With 100 rows, {20, 90, 100} places first-order effects on rows 80..99, pairs on rows
        // 10..79 (2415 pairs) and triples on rows 0..9 (120 triples).
        float[] liabilities = liabilitySimulator.simuLiabilityP1(null, geneData, new int[]{20, 90, 100}, null);
        System.out.println("Generated liabilities for " + liabilities.length + " individuals.");
        if (liabilities.length > 0) {
            System.out.println("Example liability (Indiv 0): " + liabilities[0]);
        }
        System.out.println();


        // --- Test Edge Case: Heritability = 0 ---
        System.out.println("--- Testing Edge Case: Heritability = 0 ---");
        double original_H_E_SQ_COMMON = 0.05;
    }
}
