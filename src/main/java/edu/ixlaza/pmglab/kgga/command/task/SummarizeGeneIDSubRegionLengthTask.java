/*
 * Builds per-gene tables of region lengths for the gene features selected in the annotation
 * options, and stores them in the context as "geneSubRegionLength". Genes are keyed by their index
 * in the "$GeneSymbolIDMap" held in the annotation base file's options. Non-coding lengths are
 * loaded when feature 11, 12 or 13 is selected, and coding lengths when any ID from 0 to 10 is
 * selected. The non-coding maps are inserted first, and the coding lengths are then added into the
 * same inner maps under key 0.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.annotation.database.GeneFeatureDBUtility;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.util.Map;

public class SummarizeGeneIDSubRegionLengthTask implements ITask {
    AnnotationOptions annotationOptions;
    int threadNum;

    public SummarizeGeneIDSubRegionLengthTask(AnnotationOptions annotationOptions, int threadNum) {
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The selected IDs are copied from the range list into a hash set so the contains checks
        // below are direct lookups.
        TIntSet selectedFeatures = new TIntHashSet();

        VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;

        TIntIterator ids = featureIDDs.iterator();
        while (ids.hasNext()) {
            selectedFeatures.add(ids.next());
        }

        // Default database paths are filled in before geneDatabase is passed to the length
        // queries.
        GeneFeatureDBUtility.INSTANCE.fillPathWithDefaultDatabases(annotationOptions.geneDatabase);
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");


        GTBManager manager = new GTBManager(inputFile);
        ICCFOptions options = manager.getOptions();

        // These unchecked casts read lookup tables stored in the annotation base file's options.
        IndexableSet<String> geneSymbolIDMap = (IndexableSet<String>) options.get("$GeneSymbolIDMap");
        IndexableSet<String> geneIDMap = (IndexableSet<String>) options.get("$GeneIDMap");
        IndexableSet<String> transcriptIDMap = (IndexableSet<String>) options.get("$TranscriptIDMap");
        TIntSet canonicalTranscriptIDSet = (TIntSet) options.get("$CanonicalTranscriptIDSet");

        // Selecting 9 or 10 sets containUTR, which is passed negated to the coding-length query.
        boolean containUTR = selectedFeatures.contains(9) || selectedFeatures.contains(10);

        boolean containCodingRegions = false;
        // Any selected ID from 0 to 10 inclusive turns on the coding-length query; e.g. the
        // selection {3} alone enables it with containUTR false.
        for (int i = 0; i <= 10; i++) {
            if (selectedFeatures.contains(i)) {
                containCodingRegions = true;
                break;
            }
        }

        Map<String, int[]> geneExonLength = null;
        if (containCodingRegions) {
            geneExonLength = GeneFeatureDBUtility.INSTANCE.getGeneCodingLengthPoints(annotationOptions.geneDatabase, !containUTR, annotationOptions.splicingDis);
        }

        boolean containIntronRegions = false;
        if (selectedFeatures.contains(11)) {
            containIntronRegions = true;
        }

        boolean containNearGeneRegions = false;
        if (selectedFeatures.contains(12) || selectedFeatures.contains(13)) {
            containNearGeneRegions = true;
        }

        Map<String, Map<Integer, int[]>> geneNonCodingRegionLength = null;
        if (containIntronRegions || containNearGeneRegions) {
            geneNonCodingRegionLength = GeneFeatureDBUtility.INSTANCE.getGeneNonCodingLengthPoints(
                    annotationOptions.geneDatabase,
                    transcriptIDMap,
                    canonicalTranscriptIDSet,
                    annotationOptions.splicingDis,
                    annotationOptions.upstreamDis,
                    annotationOptions.downstreamDis);
        }

        // The outer key is the gene's index in geneSymbolIDMap, and the inner key is a region key.
        Map<Integer, Map<Integer, int[]>> geneSubRegionLength = new THashMap<>();
        if (geneNonCodingRegionLength != null) {
            for (Map.Entry<String, Map<Integer, int[]>> entry: geneNonCodingRegionLength.entrySet()) {
                int index = geneSymbolIDMap.indexOf(entry.getKey());
                // Any symbol missing from the annotation base aborts the task with an Exception,
                // and nothing is put into the context.
                if (index < 0) {
                    throw new Exception("Unidentified gene symbol: " + entry.getKey());
                }
                // The inner map from the database is stored by reference, so a coding entry added
                // below goes into that same map.
                geneSubRegionLength.put(index, entry.getValue());
            }
        }

        if (geneExonLength != null) {
            for (Map.Entry<String, int[]> entry: geneExonLength.entrySet()) {
                int index = geneSymbolIDMap.indexOf(entry.getKey());
                if (index < 0) {
                    throw new Exception("Unidentified gene symbol: " + entry.getKey());
                }
                Map<Integer, int[]> regionLenMap = geneSubRegionLength.get(index);
                // Genes that appear only in the coding table get a new inner map.
                if (regionLenMap == null) {
                    regionLenMap = new THashMap<>();
                    geneSubRegionLength.put(index, regionLenMap);
                }
                // coding-region lengths are stored under region key 0
                regionLenMap.put(0, entry.getValue());
            }
        }

        // When no relevant feature is selected, neither branch runs and an empty map is stored.
        context.put("geneSubRegionLength", geneSubRegionLength);
    }
}
