/*
 * Splits each value on commas, trims the names and adds them to an ordered set. A name that
 * VCFHeader rejects fails the whole value with a ParameterException that quotes that value.
 */
package edu.ixlaza.pmglab.gtb.command;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;

/**
 * Converts comma-separated individual names (in one or more values) to an ordered set; a name
 * given twice is kept once.
 */
public enum IndividualsSelectionConverter implements IConverter<IndexableSet<String>> {
    INSTANCE;

    @Override
    public IndexableSet<String> convert(String name, String... params) {
        IndexableSet<String> individuals = new LinkedSet<>();
        for (String param : params) {
            for (String individual : param.split(",")) {
                individual = individual.trim();
                // Empty items, as in 'a,,b' or from a trailing comma, are skipped rather than
                // rejected.
                if (individual.length() == 0) {
                    continue;
                }

                if (!VCFHeader.isValidIndividual(individual)) {
                    throw new ParameterException(IConverter.getErrorString(name, param, "names of individuals separated by ','"));
                }
                individuals.add(individual);
            }
        }

        return individuals;
    }
}
