package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.kgga.command.setting.LeadOptionsSet;
import edu.ixlaza.pmglab.kgga.command.setting.PhenoFilesSet;

/**
 * Command-line options for phenotype prediction, filled by the parser annotations.
 */
public class PhenoPredictionOptions {

    /**
     * Shared usage group for both options below.
     */
    final String groupName = "Predict Options";
    /**
     * Sample paths, phenotype and covariates have no default. Composite is off by default, and -9
     * is the default missing-phenotype label.
     */
    @DynamicOption(
            names = "--assign-sample",
            args = {"trainingSample=", "testingSample=", "predictingSample=", "predictingGtyFile=", "pheno=", "covar=", "composite=n", "missing=-9"},
            converter = PhenoFilesSet.Converter.class
    )
    @OptionUsage(group = groupName, format = "--assign-sample trainingSample=<path/to/training/sample> testingSample=<path/to/testing/sample> predictingSample=<path/to/testing/gtb-file> [pheno=columnName] [covar=columnName1,columnName2,...] [composite=y/n] [missing=missingLabel]", description = "Specify the training and testing file paths for disease risk prediction.")
    public PhenoFilesSet phenoFilesSet;

    /**
     * Epochs, folds, bagging, sampling, score, permutation and seed values have no default.
     * Imputation, downsampling and ignoring genotypes are off by default.
     */
    @DynamicOption(
            names = "--elag",
            args = {"maxEpoch=", "crossFold=", "baggingNumber=", "variantSampleSize=", "functionScore=", "impute=n", "downSample=n", "ignoreGty=n", "permutNumber=", "seed="},
            converter = LeadOptionsSet.Converter.class
    )
    @OptionUsage(group = groupName, format = "--elag maxEpoch=xxx crossFold=xxx variantSampleTimes=xxx variantSampleSize=xxx impute=y/n downSample=y/n ignoreGty=y/n permutNumber=xxx seed=xxx", description = "maxEpoch: Set the epochs of model training. " +
            "crossFold: Set the number of folds for cross-validation. " +
            "variantSampleTimes: Set the sampling number of per folds for cross-validation. " +
            "variantSampleSize: Set the number of variants requiring sampling. " +
            "infer: Feature not found during prediction. Enable genotype imputation mode? By default, it is not enabled and will be treated as NaN. " +
            "downSample=y/n: Whether to perform downsampling. " +
            "ignoreGty=y/n: Whether to ignore the genotype; if so, use only covariates for training and prediction. " +
            "permutNum: Whether to perform permutation test, default is no if not passed; if passed, execute the permutation test for permutNum repetitions.")
    public LeadOptionsSet leadOptionsSet;
}
