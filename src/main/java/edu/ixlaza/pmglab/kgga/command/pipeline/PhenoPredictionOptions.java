/*
 * Declares the two command-line options for disease-risk prediction, sample and phenotype files
 * plus model training settings. Each option is parsed by its converter into a settings object held
 * in a public field.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.kgga.command.setting.LeadOptionsSet;
import edu.ixlaza.pmglab.kgga.command.setting.PhenoFilesSet;

public class PhenoPredictionOptions {

    /**
     * Compile-time constant shared by both usage annotations, so both options appear under one
     * help group.
     */
    final String groupName = "Predict Options";
    /**
     * Only composite=n and missing=-9 have defaults. Every path and column argument starts empty
     * and must come from the command line.
     */
    @DynamicOption(
            names = "--assign-sample",
            args = {"trainingSample=", "testingSample=", "predictingSample=", "predictingGtyFile=", "pheno=", "covar=", "composite=n", "missing=-9"},
            converter = PhenoFilesSet.Converter.class
    )
    @OptionUsage(group = groupName, format = "--assign-sample trainingSample=<path/to/training/sample> testingSample=<path/to/testing/sample> [predictingSample=<path/to/predicting/sample> predictingGtyFile=<path/to/predicting/gtb-file>] [pheno=columnName] [covar=columnName1,columnName2,...] [composite=y/n] [missing=missingLabel]", description = "Specify the training and testing file paths for disease risk prediction. " +
            "trainingSample, testingSample, predictingSample: sample lists, one subject a line with its ID in the second column, its phenotype and covariates; the first line names the columns (and is a subject unless it starts with FID). " +
            "predictingGtyFile: the GTB file with the genotypes of the predictingSample subjects; both are given to predict. " +
            "pheno: the phenotype column (by default the sixth column). " +
            "covar: the covariate columns.")
    public PhenoFilesSet phenoFilesSet;

    /**
     * The y/n switches impute, downSample and ignoreGty default to n. The numeric arguments and
     * seed start empty.
     */
    @DynamicOption(
            names = "--elag",
            args = {"maxEpoch=", "crossFold=", "baggingNumber=", "variantSampleSize=", "functionScore=", "impute=n", "downSample=n", "ignoreGty=n", "permutNumber=", "seed="},
            converter = LeadOptionsSet.Converter.class
    )
    @OptionUsage(group = groupName, format = "--elag maxEpoch=xxx crossFold=xxx baggingNumber=xxx variantSampleSize=xxx [functionScore=fieldName] [impute=y/n] [downSample=y/n] [ignoreGty=y/n] [permutNumber=xxx] [seed=xxx]", description = "maxEpoch: Set the epochs of model training. " +
            "crossFold: Set the number of folds for cross-validation. " +
            "baggingNumber: Set the sampling number of per folds for cross-validation. " +
            "variantSampleSize: Set the number of variants requiring sampling (a number, numbers separated by commas, or start:end[:step] with the end excluded). " +
            "functionScore: a float annotation field of the variants (e.g. a CADD score) that weights the sampling of variants; by default none. " +
            "impute=y/n: Feature not found during prediction. Enable genotype imputation mode? By default, it is not enabled and will be treated as NaN. " +
            "downSample=y/n: Whether to perform downsampling. " +
            "ignoreGty=y/n: Whether to ignore the genotype; if so, use only covariates for training and prediction. " +
            "permutNumber: Whether to perform permutation test, default is no if not passed; if passed, execute the permutation test for permutNumber repetitions. " +
            "seed: the seed of the random sampling; by default a random one.")
    public LeadOptionsSet leadOptionsSet;
}
