/*
 * Reads every variant from a fixed GTB file into two parallel arrays, holding one coordinate
 * string and one per-sample summed genotype row per variant. It then passes both arrays into an
 * embedded Python interpreter as the globals gty and var, and runs a Python call on them.
 */
package edu.ixlaza.pmglab.kgga.command.executor;

import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;

public class JavaPythonProgram {
    public static void main(String[] args) throws Exception {
        GlobalPythonInterpreter python = new GlobalPythonInterpreter();
        GTBReader reader = new GTBReader("./test/demo1/GenerateAnnotationBaseTask0/variants.annot.gty.this.hg38.gtb");

        // add to python global
        int varNum = (int) reader.numOfVariants();
        String[] coordinates = new String[varNum];
        int[][] genotypes = new int[varNum][];

        int varID = 0;
        while (reader.hasNext()) {
            Variant variant = reader.read();

            int[][] tmpGty = variant.getGenotypes().getGenotypeCodes();

            genotypes[varID] = new int[tmpGty[0].length];
            for (int i = 0; i < tmpGty[0].length; i++) {
                // Adds the two rows of codes element-wise, giving one value per sample; codes 1
                // and 1 give 2, and codes 0 and 1 give 1.
                genotypes[varID][i] = tmpGty[0][i] + tmpGty[1][i];
            }
            coordinates[varID] = variant.getCoordinate().toString();
            varID++;
        }
        reader.close();

        python.exec("import numpy as np");
        python.setValue("gty", genotypes);
        python.setValue("var", coordinates);
        python.exec("prs(gty, model)");

        python.close();
    }
}
