/*
 * Splits one gene's position-sorted variants into consecutive windows at several sizes, tests each
 * window for case-versus-control enrichment, and keeps a set of the most significant windows that
 * do not overlap too much. A window is tested in one of two ways, chosen by TestType: a paired
 * Wilcoxon test run in R over an Rserve connection, or per-variant right-tailed Fisher exact
 * p-values merged by a Cauchy combination. The singleton holds settings and the state of one gene
 * at a time, so the call order is: setters, then setTask, then an executeWith* method, then
 * getResultRegions. DynamicScanThread copies the singleton's settings when it is built and runs
 * the same scan as a task on its own R connection.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

public class DynamicScanWindows {
    // 关于预设窗口的长度可以由用户调节
    // 每个区域预设的变异数
    int[] windowLength = {1500, 2000, 2500, 3000};
    /**
     * Upper variant counts per window, one pass each in executeWithVarSize. setVarInRegion sorts
     * this array ascending, and DynamicScanThread relies on that when it takes element 0 as the
     * smallest size.
     */
    int[] varInRegion = {10, 20, 30, 40, 50};
    /**
     * Built eagerly when the class loads; every caller and every DynamicScanThread reads its
     * settings from this one object, so these fields are shared program-wide.
     */
    private static final DynamicScanWindows instance = new DynamicScanWindows();
    // 控制scan算法何时使用 在一定范围内的基因combine不进行扫描
    boolean useScan = false;
    /**
     * Multiplier that retype uses to fold a window's rank into its type: rank 3 of a region with
     * type 2 becomes 3 * 10000 + 2 = 30002.
     */
    int scale = 10000;

    /**
     * Held by reference, not copied; getNewResults clears it, so the list handed to setTask is
     * empty after a scan.
     */
    List<Variant> variantsTmp;
    String chromName;
    RConnection rcon;
    /**
     * Output of the last scan, filled by getNewResults and replaced by every setTask call.
     */
    List<GenomeRegion> resultRegions;
    /**
     * Significant windows chosen by excludeRegions; they live here only while getNewResults
     * converts them, and that method clears the list at the end.
     */
    List<Region> result;
    InetSocketAddress rServer;
    String rHost;
    int rPort;

    /**
     * Span limit in bases: executeWithVarSize closes a window when the next variant lies more than
     * this past the window start. judgeByLength and judge also compare spans against it.
     */
    int lengthThreshold;
    int variantSizeThreshold;

    /**
     * Property keys that rankSum reads from each variant to get the case and control values.
     */
    String caseMeta;
    String controlMeta;
    /**
     * The gene being scanned. Its label and type seed every Region, and changeGeneSubRegionLength
     * parses its label as an integer.
     */
    GenomeRegion originalRegion;
    /**
     * Selects the window test by exact string match, "RankSum" or "ChiTest", in every switch of
     * the scan.
     */
    String TestType;
    /**
     * Overlap fraction at or above which needRemove drops a window that overlaps one already
     * selected.
     */
    float ratio = 0.6F;
    /**
     * Limit handed to excludeRegions. It is either used directly as the p-value limit or passed to
     * Summary.benjaminiHochbergFDR when correction is on.
     */
    float cutoff = 0.9F;
    /**
     * Smallest share of a window's variants that must have a nonzero case-plus-control value
     * before rankSum runs the R test; 2 of 10 variants gives 0.2, which is not below 0.2 and
     * passes.
     */
    float nonZeroRatio = 0.2F;

    private DynamicScanWindows() {}

    public static DynamicScanWindows getInstance() {
        return instance;
    }

    public boolean isUseScan() {
        return useScan;
    }
    public int getScale() {
        return scale;
    }

    public void setWindowLength(int[] windowLength) {
        this.windowLength = windowLength;
    }

    public void setLengthThreshold(int lengthThreshold) {
        this.lengthThreshold = lengthThreshold;
        // Setting a threshold also switches useScan on.
        useScan = true;
    }

    /**
     * The fields are assigned before the connection opens. If RConnection throws RserveException,
     * host and port are already updated while rcon keeps its earlier value. DynamicScanThread
     * copies rHost and rPort from here to open its own connections.
     */
    public void setRServer(InetSocketAddress rServer) throws RserveException {
        this.rServer = rServer;
        this.rHost = rServer.getHostName();
        this.rPort = rServer.getPort();
        this.rcon = new RConnection(rHost, rPort);
    }

    public void setTestType(String testType) {
        TestType = testType;
    }

    /**
     * Must be called before each executeWith* run. The list must be non-empty and sorted by
     * position: window spans are measured from a window's first variant, and every window
     * coordinate uses the chromosome name of the first variant.
     */
    public void setTask(List<Variant> variantsTmp, GenomeRegion originalRegion) {
        this.variantsTmp = variantsTmp; // variantsTmp为变异按照位点排列后的队列
        this.originalRegion = originalRegion;
        this.chromName = variantsTmp.get(0).getChromosome().getName();
        if (resultRegions==null) {
            resultRegions = new List<>();
        }else {
            // The old list object is emptied before it is replaced, so a reference obtained
            // earlier from getResultRegions no longer holds the earlier results.
            resultRegions.clear();
            resultRegions = new List<>();
        }
    }

    public void setMeta(String caseMeta, String controlMeta) {
        this.caseMeta = caseMeta;
        this.controlMeta = controlMeta;
    }

    public List<GenomeRegion> getResultRegions() {
        return resultRegions;
    }

    /**
     * Runs one pass over all variants for each entry of varInRegion. Within a pass the windows are
     * consecutive and disjoint; windows from different passes overlap, and excludeRegions resolves
     * that afterwards. A window closes when it already holds varSize variants, or when the next
     * variant lies more than lengthThreshold bases past the window's first variant. For example,
     * with varSize 10 and threshold 2000, a window opened at 1000 closes when an 11th variant
     * arrives or when a variant at 3001 or beyond arrives, whichever comes first.
     */
    public void executeWithVarSize() throws REngineException, REXPMismatchException {
        if (result != null) {
            result.clear();
        }
        // Collects every window that passes its test, across all passes; this is the input to
        // getNewResults.
        List<Region> regions = new List<>();

        // regionLabel，chrom+regionStart start
        StringBuilder regionLabel = null;
        // regionVariants其中的变异数量大于等于滑动窗口设定的基本长度
        List<Variant> regionVariants = new List<>();

        // Only rankSum assigns this flag. For "ChiTest" it starts as true and stays true, so
        // ChiTest windows pass the !flag check.
        boolean flag = "ChiTest".equals(TestType);  // 判断当前Region是否符合非0基因突变变异数比例的阈值

        // 窗口滑动循环开始
        for (int varSize : varInRegion) {  // varInRegion 某一局域范围内预设的变异数
            // Reset for each window size. Unlike regionStart, flag carries over from one window
            // size to the next.
            int regionStart = -1;
            // regionStart is -1 at the first variant, which forces the first window open. Each
            // later variant either joins the open window or closes it and opens the next window at
            // its own position.
            for (Variant var : variantsTmp) {
                // 生成region的条件，当前region的变异数达到预设值或长度超过阈值
                if (regionStart < 0 || (regionVariants.size() == varSize) || (var.getPosition() - regionStart) > lengthThreshold) {
                    // The window being closed does not include the current variant, which becomes
                    // the first member of the next window.
                    if (!regionVariants.isEmpty()) {
                        // The Region takes the gene's label and type. For RankSum the window's
                        // variants are copied into it; for ChiTest only the pooled table and the
                        // p-value are stored.
                        Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                        // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                        switch (TestType) {
                            case "RankSum":
                                // On rejection rankSum also stores a p-value of 1.
                                flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                                break;
                            case "ChiTest":
                                // The chi path sets a p-value but never rejects a window, because
                                // flag is not reassigned here.
                                region.chiTest(regionVariants);
                                break;
                        }
                        // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                        if (!flag) {
                            // The rejected window's variants are discarded, and a new window is
                            // opened at this variant.
                            regionVariants.clear();
                            regionStart = var.getPosition();
                            regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                            regionVariants.add(var);
                            // continue skips the add at the bottom of the loop body, so the
                            // variant added just above is not added a second time.
                            continue;
                        }

                        // The window end is the last member's position, not the current variant's.
                        // A window starting at 1200 whose last member sits at 1450 gets the label
                        // chrom:1200-1450 and length 1450 - 1200 + 1 = 251.
                        int regionSize = regionVariants.size();
                        int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                        regionLabel.append(regionEnd);
                        region.setLength(regionEnd - regionStart + 1);
                        region.setType(originalRegion.getType());
                        // The region is stored before its coordinates are set; the list holds the
                        // same object, so setCoordinate below still updates the stored entry.
                        regions.add(region);

                        // 修改region的位置信息
                        int index1 = regionLabel.indexOf("-");
                        // Start and end are read back from the label text: the digits between the
                        // first ':' and the first '-' give the start, and everything after the
                        // first '-' gives the end.
                        int index2 = regionLabel.indexOf(":");
                        // The window can be emptied here because its end position was already
                        // taken from its last member.
                        regionVariants.clear();
                        int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                        int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                        region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                    }
                    // Runs both after closing a window and at the very first variant, so
                    // regionLabel is non-null before any append.
                    regionStart = var.getPosition();
                    regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                }

                // Every variant reaches this add except one that reopened a window after a
                // rejection, and that one was already added.
                regionVariants.add(var);
            }

            // Handles the trailing window left after the last variant. A trailing window with a
            // single variant is skipped, and its variant is cleared before the next window size
            // runs.
            if (!regionVariants.isEmpty()) {
                // Only the trailing window is dropped for holding a single variant; a
                // single-variant window closed mid-list by the span rule is still tested.
                if (regionVariants.size() == 1) {
                    regionVariants.clear();
                    continue;
                }
                Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                switch (TestType) {
                    case "RankSum":
                        flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                        break;
                    case "ChiTest":
                        region.chiTest(regionVariants);
                        break;
                }
                // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                if (!flag) {
                    // Unlike the rejection inside the loop, no new window is opened here, because
                    // this pass has no variants left.
                    regionVariants.clear();
                    continue;
                }

                // Same end, length, label and coordinate steps as inside the loop, applied to the
                // last window of the pass.
                int regionSize = regionVariants.size();
                int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                regionLabel.append(regionEnd);
                region.setLength(regionEnd - regionStart + 1);
                region.setType(originalRegion.getType());
                regions.add(region);

                // 修改region的位置信息
                int index1 = regionLabel.indexOf("-");
                int index2 = regionLabel.indexOf(":");
                regionVariants.clear();
                int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
            }
        }
        // 决定是否生成新的Region
        getNewResults(regions); // resultRegions 结果 只返回显著性检验结果为显著的Region
    }

    /**
     * Same scan as executeWithVarSize, but it uses windowLength as the list of passes and puts no
     * cap on the variant count. A window closes only when the next variant lies more than
     * windowLen bases past the window's first variant.
     */
    public void executeWithRegionLength() throws REngineException, REXPMismatchException {
        if (result != null) {
            result.clear();
        }
        List<Region> regions = new List<>();

        // regionLabel，chrom+regionStart start
        StringBuilder regionLabel = null;
        // regionVariants其中的变异数量大于等于滑动窗口设定的基本长度
        List<Variant> regionVariants = new List<>();

        // If TestType is neither RankSum nor ChiTest, this flag stays false and every window is
        // discarded. A null TestType makes the switch statements throw NullPointerException.
        boolean flag = "ChiTest".equals(TestType);  // 判断当前Region是否符合非0基因突变变异数比例的阈值

        // 窗口滑动循环开始
        for (int windowLen : windowLength) {
            // regionVariants is always empty here, because the trailing-window block clears it on
            // every path.
            int regionStart = -1;
            for (Variant var : variantsTmp) {
                // 生成region的条件，当前region的长度超过指定对窗口长度阈值
                if (regionStart < 0 || (var.getPosition() - regionStart) > windowLen) {
                    // With windowLen 1500 and variants at 100, 900, 1601 and 1700: 1601 - 100 =
                    // 1501 exceeds 1500, so the window 100-900 closes here and 1601 opens the next
                    // window. 1700 joins it, forming the trailing window.
                    if (!regionVariants.isEmpty()) {
                        Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                        // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                        switch (TestType) {
                            case "RankSum":
                                flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                                break;
                            case "ChiTest":
                                region.chiTest(regionVariants);
                                break;
                        }
                        // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                        if (!flag) {
                            // The rejected window's variants are discarded, and a new window is
                            // opened at this variant.
                            regionVariants.clear();
                            regionStart = var.getPosition();
                            regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                            regionVariants.add(var);
                            continue;
                        }

                        int regionSize = regionVariants.size();
                        int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                        // Label and length use the same arithmetic as the count-based scan, with
                        // the last member's position as the end.
                        regionLabel.append(regionEnd);
                        region.setLength(regionEnd - regionStart + 1);
                        region.setType(originalRegion.getType());
                        regions.add(region);

                        // 修改region的位置信息
                        int index1 = regionLabel.indexOf("-");
                        int index2 = regionLabel.indexOf(":");
                        regionVariants.clear();
                        int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                        int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                        region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                    }
                    regionStart = var.getPosition();
                    regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                }

                regionVariants.add(var);
            }

            // The trailing window gets the same single-variant skip and the same test as in the
            // count-based scan.
            if (!regionVariants.isEmpty()) {
                if (regionVariants.size() == 1) {
                    regionVariants.clear();
                    continue;
                }
                Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                switch (TestType) {
                    case "RankSum":
                        flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                        break;
                    case "ChiTest":
                        region.chiTest(regionVariants);
                        break;
                }
                // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                if (!flag) {
                    regionVariants.clear();
                    continue;
                }

                int regionSize = regionVariants.size();
                int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                regionLabel.append(regionEnd);
                region.setLength(regionEnd - regionStart + 1);
                region.setType(originalRegion.getType());
                regions.add(region);

                // 修改region的位置信息
                int index1 = regionLabel.indexOf("-");
                int index2 = regionLabel.indexOf(":");
                regionVariants.clear();
                int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
            }
        }
        // 决定是否生成新的Region
        getNewResults(regions); // resultRegions 结果 只返回显著性检验结果为显著的Region
    }

    /**
     * Turns tested windows into the final results. excludeRegions picks significant windows that
     * do not overlap too much; they are put in ascending start order; retype numbers them 1, 2, 3
     * in that order; each one becomes a plain GenomeRegion appended to resultRegions. Because
     * variantsTmp is cleared at the end, a second executeWith* call without a new setTask finds no
     * variants.
     */
    public void getNewResults(List<Region> regions) {
        result = excludeRegions(regions, ratio, cutoff);

        // Sorting by start has to happen before retype, so that each window's index follows
        // genomic order rather than p-value order.
        result.sort(new Comparator<GenomeRegion>() {
            @Override
            public int compare(GenomeRegion o1, GenomeRegion o2) {
                return Integer.compare(o1.start, o2.start);
            }
        });

        retype(result);

        for (int i = 0; i < result.size(); i++) {
            Region tmp = result.get(i);
            List<Variant> tmpVariants = tmp.getVariants();
            // Built with the retyped type, so each output region carries its rank in start order
            // inside its type value.
            GenomeRegion gr = new GenomeRegion(tmp.getLabel(), tmp.getType());
            gr.setCoordinate(tmp.getChromID(), tmp.getStart(), tmp.getEnd());
            gr.setStartPointer(tmp.getStartPointer());
            gr.setEndPointer(tmp.getEndPointer());
            gr.setOutcomeVarPointers(tmp.getOutcomeVarPointers());
            switch (TestType) {
                // Only the chi test stores its p-value on the result regions.
                case "ChiTest":
                    gr.setP(tmp.pvalue);
                    break;
            }

            // For RankSum these are the window's variants copied in by rankSum; chiTest adds no
            // variants to the Region.
            for (Variant var : tmpVariants) {
                gr.addVariant(var);
            }
            this.resultRegions.add(gr);
        }

        // For the singleton, variantsTmp is the caller's own list, so this empties it.
        result.clear();
        variantsTmp.clear();
    }

    /**
     * Numbers regions from 1 in list order and folds that number into the type. With the default
     * scale, the second region of type 5 becomes 2 * 10000 + 5 = 20005.
     */
    public void retype(List<Region> regions) {
        int windowIndex = 1;
        for (Region region : regions) {
            region.windowIndex = windowIndex;
            region.setType(windowIndex * scale + region.getType());
            windowIndex = windowIndex + 1;
        }
    }

    // 更新窗口后的基因区域大小更新
    public void changeGeneSubRegionLength(Map<Integer, Map<Integer, int[]>> geneSubRegionLength, IndexableSet<String> geneSymbMap) {
        // The gene label must parse as an integer, or Integer.parseInt throws
        // NumberFormatException. For each result region, an entry keyed by its retyped type is
        // written as {length, start, end}; a region 1200-1450 gives {251, 1200, 1450}. An entry
        // with the same type is overwritten.
        Map<Integer, int[]> typeLength = geneSubRegionLength.get(Integer.parseInt(this.originalRegion.getLabel()));
        if (typeLength == null) {
            return;
        }
        for (GenomeRegion gr: resultRegions) {
            typeLength.put(gr.getType(), new int[]{gr.getEnd() - gr.getStart() + 1, gr.getStart(), gr.getEnd()});
        }
    }

    /**
     * A GenomeRegion that also carries the statistics of one tested window: the p-value used for
     * ranking, the pooled table from the Fisher path, and the per-variant case and control values
     * from the rank-sum path.
     */
    public static class Region extends GenomeRegion {
        /**
         * Ranking key in excludeRegions. It is set to 1 when a rank-sum window is rejected or when
         * the R call fails, so such windows sort last.
         */
        double pvalue;
        int hashCode;
        /**
         * Rank in start order, assigned by retype and starting at 1.
         */
        int windowIndex;
        /**
         * Span in bases from the first to the last variant inclusive, set by the scan loops.
         */
        int length;
        /**
         * Sum of the per-variant tables in the order {case_alt, case_ref, control_alt,
         * control_ref}, set by getPValueByACAT.
         */
        int[] table;
        double[] caseAC;
        double[] popAC;

        public Region(String regionLabel, int type) {
            super(regionLabel, type);
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public void setTable(int[] table) {
            this.table = table;
        }

        /**
         * Gathers the caseMeta and controlMeta values of every variant as doubles; each value is
         * cast to Number, so every variant needs a numeric value under both keys. Counts the
         * variants whose two values add up to more than zero. If the nonzero share is below
         * nonZeroRatio, returns false with p-value 1; otherwise runs a one-sided paired Wilcoxon
         * signed-rank test in R and returns true.
         */
        public boolean rankSum(RConnection rcon, List<Variant> variants, String caseMeta, String controlMeta, float nonZeroRatio) throws REngineException {
            // 计算pvalue后只生成变异队列
            hashCode = variants.hashCode();
            // The variants are added before the threshold check, so a rejected region still holds
            // them; the scan loops simply drop such regions.
            this.getVariants().addAll(variants);

            // 只保留进行的显著性检验所需要的信息
            int size = variants.size();
            double[] caseAC = new double[size];
            double[] controlAC = new double[size];

            float nonZeroCount = 0.0F;

            for (int i = 0; i < size; i++) {
                Variant variant = variants.get(i);
                caseAC[i] = ((Number) variant.getProperty(caseMeta)).doubleValue();
                controlAC[i] = ((Number) variant.getProperty(controlMeta)).doubleValue();
                // A case value of 0 with a control value of 3 counts as nonzero; 0 with 0 does
                // not.
                if (caseAC[i] + controlAC[i] > 0.0) {
                    nonZeroCount += 1.0F;
                }
            }
            this.caseAC = caseAC;
            this.popAC = controlAC;

            // Float division: 1 nonzero variant out of 10 gives 0.1, which is below the default
            // 0.2, so the window is rejected without contacting R.
            if (nonZeroCount / size < nonZeroRatio) {
                this.pvalue = 1;
                return false;  // 当前区域不满足非0基因突变变异数最小比例的阈值，则不生成Region
            }

            // The values go to R as the session-global variables x1 and x2 that the eval below
            // reads, so this assign-then-eval sequence must not interleave with other users of the
            // same connection.
            rcon.assign("x1", caseAC);
            rcon.assign("x2", controlAC);
            try {
                // paired = T pairs the case and control values of each variant, and alternative
                // "greater" tests whether case values tend to exceed control values. Any exception
                // from the eval or from the conversion gives a p-value of 1 instead of being
                // thrown.
                this.pvalue = rcon.eval("wilcox.test(x1, x2 , alternative = \"greater\", paired  = T, exact = F)$p.value").asDouble();
            } catch (Exception e) {
                this.pvalue = 1;
            }

            return true;
        }

        /**
         * Sets pvalue from getPValueByACAT. It needs no R connection and never rejects the window.
         */
        public void chiTest(List<Variant> regionVariants) throws REngineException, REXPMismatchException {
            this.pvalue = getPValueByACAT(regionVariants);
        }

        /**
         * Pools allele counts over all given variants into one table, {case_alt, case_ref,
         * control_alt, control_ref}. The genotype counts are cast straight to int, so the
         * properties must be stored as Integer values.
         */
        public int[] calculateContingencyTables(List<Variant> variants) {
            // variants需要是一个窗口中的所有Variant信息 是一个变异队列
            int case_alt = 0;
            int case_ref = 0;

            int control_alt = 0;
            int control_ref = 0;

            double adj_alt = 0.0;
            double adj_ref = 0.0;

            for (Variant var : variants) {
                int refHot_case = (int) var.getProperty("GTYSUM@RefHomGtyNum_CASE");
                int het_case = (int) var.getProperty("GTYSUM@HetGtyNum_CASE");
                int altHot_case = (int) var.getProperty("GTYSUM@AltHomGtyNum_CASE");
                int missing_case = (int) var.getProperty("GTYSUM@MissingGtyNum_CASE");
                int refHot_control = (int) var.getProperty("GTYSUM@RefHomGtyNum_CONTROL");
                int het_control = (int) var.getProperty("GTYSUM@HetGtyNum_CONTROL");
                int altHot_control = (int) var.getProperty("GTYSUM@AltHomGtyNum_CONTROL");
                int missing_control = (int) var.getProperty("GTYSUM@MissingGtyNum_CONTROL");

                //  纳入missing情况
                int case_Num = refHot_case + het_case + altHot_case - missing_case;
                int control_Num = refHot_control + het_control + altHot_control - missing_control;

                double adj_freq = ((Number) var.getProperty("GTYSUM@ADJ_FREQ")).doubleValue();

                // 列联表信息
                case_ref = case_ref + refHot_case * 2 + het_case;
                case_alt = case_alt + altHot_case * 2 + het_case;

                control_ref = control_ref + refHot_control * 2 + het_control;
                control_alt = control_alt + altHot_control * 2 + het_control;
            }

            return new int[]{case_alt, case_ref, control_alt, control_ref};
        }

        /**
         * Same Cauchy combination as getPValueByACAT, but each variant's Fisher p-value comes from
         * R through getPValue, which costs several R round trips per variant and does not store a
         * pooled table.
         */
        public double getPValueByACATInR(RConnection rcon, List<Variant> variants) throws REngineException, REXPMismatchException {
            double T = 0;
            DoubleList pList = new DoubleList();
            // 计算列联表、统计量、p值
            for (Variant variant : variants) {
                int[] table = getTableInVar(variant);

                double p = getPValue(rcon, table);  //fisher检验的pvalue_default
                pList.add(p);
            }

            for (int i = 0; i < pList.size(); i++) {
                double pV = pList.get(i);
                // Each p is mapped to tan((0.5 - p) * pi) and averaged with equal weight, so a
                // small p gives a large positive term and a p near 1 gives a large negative one.
                T += Math.tan((0.5 - pV) * Math.PI) / pList.size();
            }

            return 0.5 - Math.atan(T) / Math.PI;
        }

        /**
         * For each variant, builds the table with getTableInVar, takes its right-tailed Fisher
         * exact p-value in Java, and adds the table into a pooled total stored via setTable. The
         * p-values are then merged: T is the mean of tan((0.5 - p) * pi), and the result is 0.5 -
         * atan(T) / pi.
         */
        public double getPValueByACAT(List<Variant> variants) throws REngineException, REXPMismatchException {
            int[] resultTable = new int[4];
            double T = 0;
            DoubleList pList = new DoubleList();
            FisherExact fe = new FisherExact(50000);
            // 计算列联表、统计量、p值
            for (Variant variant : variants) {
                int[] table = getTableInVar(variant);
                // resultTable has four slots, matching the four counts that getTableInVar returns.
                for (int i = 0; i < table.length; i++) {
                    resultTable[i] += table[i];
                }
                // Arguments follow the table layout: case alt, case ref, control alt, control ref.
                double p = fe.getRightTailedP(table[0], table[1],table[2], table[3] ); //fisher检验的pvalue_default
                pList.add(p);
            }
            this.setTable(resultTable);
            for (int i = 0; i < pList.size(); i++) {
                double pV = pList.get(i);
                T += Math.tan((0.5 - pV) * Math.PI) / pList.size();  //此处cauch分布为非对称分布，不用abs函数
            }

            // With p-values 0.01 and 0.5, T = (31.82 + 0) / 2 = 15.91 and atan(15.91) / pi is
            // about 0.480, so the combined p-value is about 0.020. An empty window leaves T at 0
            // and gives 0.5.
            return 0.5 - Math.atan(T) / Math.PI;
        }

        /**
         * Fills a 2 x 2 R matrix column by column, so column CASE holds (case_alt, case_ref) and
         * column CONTROL holds (control_alt, control_ref), with rows ALT and REF. fisher.test with
         * alternative "greater" then asks whether the odds ratio exceeds 1, that is, whether
         * alternative alleles are relatively more common in cases. The session-global names table,
         * observed and p are overwritten on each call.
         */
        public double getPValue(RConnection rcon, int[] table) throws REngineException, REXPMismatchException {
            rcon.assign("table", table);
            rcon.eval("observed <- matrix(table, nrow = 2, byrow = FALSE)");
            rcon.eval("colnames(observed) <- c(\"CASE\", \"CONTROL\")");
            rcon.eval("rownames(observed) <- c(\"ALT\", \"REF\")");
            rcon.eval("p <- fisher.test(observed,alternative=\"greater\")$p.value");
            return rcon.eval("p").asDouble();
        }

        /**
         * Single-variant form of calculateContingencyTables: 2 * RefHom + Het reference and 2 *
         * AltHom + Het alternative alleles per group, returned as {case_alt, case_ref,
         * control_alt, control_ref}. It has the same requirement that the counts be Integer
         * values.
         */
        public int[] getTableInVar(Variant var) {
            int case_alt = 0;
            int case_ref = 0;
            int control_alt = 0;
            int control_ref = 0;
            int refHot_case = (int) var.getProperty("GTYSUM@RefHomGtyNum_CASE");
            int het_case = (int) var.getProperty("GTYSUM@HetGtyNum_CASE");
            int altHot_case = (int) var.getProperty("GTYSUM@AltHomGtyNum_CASE");
            int missing_case = (int) var.getProperty("GTYSUM@MissingGtyNum_CASE");
            int refHot_control = (int) var.getProperty("GTYSUM@RefHomGtyNum_CONTROL");
            int het_control = (int) var.getProperty("GTYSUM@HetGtyNum_CONTROL");
            int altHot_control = (int) var.getProperty("GTYSUM@AltHomGtyNum_CONTROL");
            int missing_control = (int) var.getProperty("GTYSUM@MissingGtyNum_CONTROL");

            // 列联表信息
            case_ref = case_ref + refHot_case * 2 + het_case;
            case_alt = case_alt + altHot_case * 2 + het_case;

            control_ref = control_ref + refHot_control * 2 + het_control;
            control_alt = control_alt + altHot_control * 2 + het_control;
            return new int[]{case_alt, case_ref, control_alt, control_ref};
        }
    }

    /**
     * Read by judgeBySize, and copied into each DynamicScanThread when one is built.
     */
    public void setVariantSizeThreshold(int variantSizeThreshold) {
        this.variantSizeThreshold = variantSizeThreshold;
    }

    public void setVarInRegion(int[] varInRegion) {
        // Sorts the caller's array in place and keeps a reference to it, so the caller sees the
        // reordering and later edits to that array reach this object.
        Arrays.sort(varInRegion);
        this.varInRegion = varInRegion;
    }

    /**
     * Sets the FDR cutoff used when selecting significant regions.
     * @param cutoff the FDR cutoff.
     */
    public void setFDRCutoff(float cutoff) {
        this.cutoff = cutoff;
    }

    /**
     * Overlap fraction passed to needRemove. A higher value keeps more partly overlapping windows,
     * though a window lying inside a selected one is always dropped.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /**
     * exclude the explain region which with smaller region have lower p value
     * @param regions the region which to be judged
     * @param ratio    the max ratio of repetition
     * @param cutoff fdr cutoff.
     * @return the new regions
     */
    public static List<Region> excludeRegions(List<Region> regions, float ratio, float cutoff) {
        // Greedy selection over regions sorted by ascending p-value. Each round recomputes the
        // limit over the p-values still in the list, takes the head if its p-value does not exceed
        // that limit, and deletes every remaining window that needRemove flags against it. The
        // loop stops at the first head above the limit, since every later p-value is at least as
        // large. The input list is empty on return.
        List<Region> result = new List<>();

        if (regions.isEmpty()) {
            return result;
        }

        // sort for t in terms of pv
        regions.sort(new Comparator<Region>() {
            @Override
            public int compare(Region o1, Region o2) {
                int pValueComparison = Double.compare(o1.pvalue, o2.pvalue);
                if (pValueComparison != 0) { // if pvalues are not equal, return the comparison result
                    return pValueComparison;
                } else { // if pvalues are equal, prioritize the one with fewer variant size
                    return Integer.compare(o1.getVariants().size(), o2.getVariants().size());
                }
            }
        });

        while (!regions.isEmpty()) {
            double[] pV = getPValues(regions);

            // The correction switch is read from the singleton, not passed in. Without correction
            // the raw cutoff (0.9 by default) is the limit; with it, the limit comes from
            // Summary.benjaminiHochbergFDR over the remaining p-values and changes as the list
            // shrinks.
            double fdr = getInstance().correction ? Summary.benjaminiHochbergFDR(cutoff, pV) : cutoff;

            Region target = regions.get(0);
            if (target.pvalue > fdr) {  // 保留FDR 校正前的P值
                break;
            }

            // The target is taken out before the overlap sweep, so the sweep only examines the
            // other windows.
            regions.remove(target);
            result.add(target);

            removeRepeatRegion(regions, target, ratio);
        }
        // Windows left above the limit are discarded along with the rest of the caller's list.
        regions.clear();
        return result;
    }

    /**
     * 判断 t0 和 t 区域是否存在覆盖
     * @param t0    t0
     * @param t     t
     * @param ratio the max ratio of repeat
     * @return 是否需要移除 t0
     */
    public static boolean needRemove(Region t0, Region t, float ratio) {
        // Decides whether candidate t0 is dropped because of the selected window t. Lengths are
        // end minus start, and the overlap is clamped at 0. A t0 inside t is always dropped. A t0
        // that strictly contains t is dropped when the overlap covers at least ratio of t0. A t0
        // crossing either end of t is dropped when the overlap covers at least ratio of either
        // window. A t0 that only touches t at a point is dropped only when equals reports the two
        // as equal.
        int start = t.start;
        int end = t.end;

        int tmpStart = t0.start;
        int tmpEnd = t0.end;
        int len = end - start;
        int tmpLen = tmpEnd - tmpStart;

        boolean flag = t0.equals(t);

        int overlapStart = Math.max(start, tmpStart);
        int overlapEnd = Math.min(end, tmpEnd);
        int overlapLen = Math.max(0, overlapEnd - overlapStart);
        // With t = 50-100 and ratio 0.8: 45-89 crosses the start with overlap 39 against its
        // length 44, giving 0.886, so it is dropped. 70-110 crosses the end with ratios 30/40 =
        // 0.75 and 30/50 = 0.6, so only equality could drop it.
        if (tmpStart >= start && tmpEnd <= end) {
            return true;
        } else if (tmpStart < start && tmpEnd > end) {
            return (overlapLen / (float) tmpLen) >= ratio || flag;
        } else if (tmpStart <= start && start < tmpEnd) {
            return (overlapLen / (float) tmpLen) >= ratio || flag || (overlapLen / (float) len) >= ratio;
        } else if (tmpStart <= end && end < tmpEnd) {
            return (overlapLen / (float) tmpLen) >= ratio || flag || (overlapLen / (float) len) >= ratio;
        } else if (tmpEnd >= start && tmpStart <= end) { // overlap
            return flag;
        }
        // Windows that do not touch t, such as 101-200 against 50-100, are kept.
        return false;
    }

    /**
     * Removes the regions that repeat the target.
     */
    public static void removeRepeatRegion(List<Region> regionList, Region target, float ratio) {
        // Removes in place every window for which needRemove returns true against target; that
        // includes target itself if it is still in the list, because a window lies inside itself.
        regionList.removeIf((IFilter<Region>) region -> needRemove(region, target, ratio));
    }

    /**
     * Runs the overlap sweep on fixed sample windows, with a = 50-100 as the target and ratio 0.8.
     * a, aa and b lie inside a; c (51-101) and d (45-89) reach 49/50 and 39/44; all five are
     * removed. e (101-200) does not touch a and stays, and f (70-110) reaches only 0.75 and 0.6.
     * Nothing is printed.
     */
    public static void main(String[] args) {

        List<Region> regions = new List<>();

        Region a = new Region("a", 1);
        a.setCoordinate(Chromosome.get(1), 50, 100);
        regions.add(a);
        Region aa = new Region("a", 1);
        aa.setCoordinate(Chromosome.get(1), 50, 100);
        regions.add(aa);

        Region b = new Region("b", 1);
        b.setCoordinate(Chromosome.get(1), 70, 90);
        regions.add(b);

        Region c = new Region("c", 1);
        c.setCoordinate(Chromosome.get(1), 51, 101);
        regions.add(c);

        Region d = new Region("d", 1);
        d.setCoordinate(Chromosome.get(1), 45, 89);
        regions.add(d);

        Region e = new Region("e", 1);
        e.setCoordinate(Chromosome.get(1), 101, 200);
        regions.add(e);

        Region f = new Region("f", 1);
        f.setCoordinate(Chromosome.get(1), 70, 110);
        regions.add(f);

        removeRepeatRegion(regions, a, 0.8F);
    }

    /**
     * Copies p-values in list order, which is ascending when called from excludeRegions after its
     * sort.
     */
    public static double[] getPValues(List<Region> regions) {
        int size = regions.size();
        double[] pV = new double[size];

        for (int i = 0; i < size; i++) {
            pV[i] = regions.get(i).pvalue;
        }
        return pV;
    }

    /**
     * 当前搜索停止条件是否满足
     * @param regions 满足条件的 Region 序列
     * @param cutoff  阈值
     * @return 如果当前的搜索是显著的，则返回 true
     */
    public static boolean endCondition(List<Region> regions, double cutoff) {
        // Returns true for an empty list, or when no region's p-value is strictly below the limit
        // from Summary.benjaminiHochbergFDR. excludeRegions, by contrast, accepts a p-value equal
        // to its limit. This method always applies the correction.
        if (regions.isEmpty()) {
            return true;
        }

        boolean flag = true;
        double[] pV = getPValues(regions);
        double fdr = Summary.benjaminiHochbergFDR(cutoff, pV);
        for (Region region : regions) {
            if (region.pvalue < fdr) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    public boolean judgeByLength(List<Variant> variants) {
        // Inclusive span of a position-sorted, non-empty list: positions 100 and 2200 give 2101,
        // which exceeds a threshold of 2000.
        int start = variants.get(0).getPosition();
        int end = variants.get(variants.size() - 1).getPosition();
        return end - start + 1 > lengthThreshold;
    }

    public boolean judgeBySize(List<Variant> variantsTmp) {
        // Strictly more variants than variantSizeThreshold; with the default of 0, any non-empty
        // list qualifies.
        return variantsTmp.size() > variantSizeThreshold;
    }

    public boolean judge(Map<Integer, Map<Integer, int[]>> geneSubRegionLength, GenomeRegion gene) {
        // Looks up the gene's per-type length table by its label parsed as an integer. Returns
        // false when the gene has no table, when the table has a single entry, or when the gene's
        // type is absent. Otherwise compares the stored length, element 0 as written by
        // changeGeneSubRegionLength, with lengthThreshold.
        Map<Integer, int[]> typeLength = geneSubRegionLength.get(Integer.parseInt(gene.getLabel()));
        if (typeLength == null) {
            return false;
        }
        if (typeLength.size() == 1) {
            return false;
        }

        int[] length = typeLength.get(gene.getType());
        if (length == null) {
            return false;
        }
        return length[0] > lengthThreshold;
    }

    public boolean scanSignificant() {
        // True when the last getNewResults produced at least one region. resultRegions is null
        // until the first setTask, so calling this earlier throws NullPointerException.
        return !resultRegions.isEmpty();
    }

    /**
     * Read through getInstance() by the static excludeRegions of both classes, so this singleton
     * flag decides whether FDR correction applies, inside DynamicScanThread as well.
     */
    boolean correction = true;

    public void useFDRCorrection(boolean useFDRCorrection) {
        this.correction = useFDRCorrection;
    }

    /**
     * Task form of the scan. Each instance copies the singleton's settings once in its
     * constructor, receives one gene through setTask, opens its own R connection in execute and
     * closes it at the end of the scan. Results are kept in the task's own resultRegions.
     */
    public static class DynamicScanThread implements ITask {
        // 关于预设窗口的长度可以由用户调节
        // 每个区域预设的变异数
        int[] windowLength;
        int[] varInRegion;

        List<Variant> variantsTmp;
        String chromName;
        RConnection rcon;
        List<GenomeRegion> resultRegions;
        List<Region> result;
        InetSocketAddress rServer;
        String rHost;
        int rPort;

        int lengthThreshold;
        int variantSizeThreshold;

        String caseMeta;
        String controlMeta;
        GenomeRegion originalRegion;
        boolean useScan;
        int scale;
        String TestType;
        float ratio;
        float cutoff;
        float nonZeroRatio;

        boolean scanBySizeORLength;

        public DynamicScanThread() {
            // Settings are copied once here, so setter calls on the singleton after construction
            // do not reach this task; the windowLength and varInRegion arrays, though, are shared
            // by reference.
            DynamicScanWindows DSW = getInstance();
            this.windowLength = DSW.windowLength;
            this.varInRegion = DSW.varInRegion;
            this.rServer = DSW.rServer;
            this.rPort = DSW.rPort;
            // This copied connection is replaced by a new one in execute before any test runs.
            this.rcon = DSW.rcon;
            this.rHost = DSW.rHost;

            this.lengthThreshold = DSW.lengthThreshold;
            this.variantSizeThreshold = DSW.variantSizeThreshold;

            this.caseMeta = DSW.caseMeta;
            this.controlMeta = DSW.controlMeta;
            this.useScan = DSW.useScan;
            this.scale = DSW.scale;
            this.TestType = DSW.TestType;
            this.ratio = DSW.ratio;
            this.cutoff = DSW.cutoff;
            this.nonZeroRatio = DSW.nonZeroRatio;
        }

        public void setTask(List<Variant> variantsTmp, GenomeRegion originalRegion, boolean scanBySizeORLength) {
            // Cloned, so that getNewResults, which clears variantsTmp, empties this task's copy
            // rather than the caller's list.
            this.variantsTmp = variantsTmp.clone(); // variantsTmp为变异按照位点排列后的队列
            this.originalRegion = originalRegion;
            this.chromName = this.variantsTmp.get(0).getChromosome().getName();
            // A new list per task, so results handed out earlier by getResultRegions stay intact.
            this.resultRegions = new List<>();
            this.scanBySizeORLength = scanBySizeORLength;
        }

        @Override
        public void execute(Status status, Context context) throws Exception, Error {
            // Each run opens its own connection from the singleton's host and port, so concurrent
            // tasks do not share R session variables such as x1, x2 and table.
            rcon = new RConnection(rHost, rPort);

            // true selects the count-based scan; false selects the width-based one.
            if (this.scanBySizeORLength) {
                this.executeWithVarSize();
            }else {
                this.executeWithRegionLength();
            }
            fireTaskComplete();
        }

        /**
         * Empty hook, reached only when the scan finishes without throwing; subclasses can
         * override it.
         */
        protected void fireTaskComplete() { }

        public List<GenomeRegion> getResultRegions() {
            return resultRegions;
        }

        /**
         * Count-based scan with rules of its own: there is no span limit, and a full window closes
         * only while at least minSize variants remain from the current one onward. With 25
         * variants, varSize 10 and minSize 10: at index 10, 15 remain, so the first window closes
         * with 10 variants. At index 20 only 5 remain, so the window keeps growing and the last
         * window holds 15.
         */
        public void executeWithVarSize() throws REngineException, REXPMismatchException {
            if (result != null) {
                result.clear();
            }
            List<Region> regions = new List<>();

            // regionLabel，chrom+regionStart start
            StringBuilder regionLabel = null;
            // regionVariants其中的变异数量大于等于滑动窗口设定的基本长度
            List<Variant> regionVariants = new List<>();

            int minSize = varInRegion[0];
            int minLength = windowLength[0];
            int gLength = variantsTmp.get(variantsTmp.size() - 1).getPosition();

            boolean flag = "ChiTest".equals(TestType);  // 判断当前Region是否符合非0基因突变变异数比例的阈值

            // 窗口滑动循环开始
            for (int varSize : varInRegion) {
                int regionStart = -1;
                for (int i = 0; i < variantsTmp.size(); i++) {
                    Variant var = variantsTmp.get(i);
                    // 生成region的条件，当前region的变异数达到预设值且剩余变异数不少于最小预设值
                    if (regionStart < 0 || (regionVariants.size() == varSize && (variantsTmp.size() - i) >= minSize)) {
                        if (!regionVariants.isEmpty()) {
                            Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                            // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                            switch (TestType) {
                                case "RankSum":
                                    flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                                    break;
                                case "ChiTest":
                                    region.chiTest(regionVariants);
                                    break;
                            }
                            // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                            if (!flag) {
                                regionVariants.clear();
                                regionStart = var.getPosition();
                                regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                                regionVariants.add(var);
                                continue;
                            }

                            int regionSize = regionVariants.size();
                            int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                            regionLabel.append(regionEnd);
                            region.setLength(regionEnd - regionStart + 1);
                            region.setType(originalRegion.getType());
                            regions.add(region);

                            // 修改region的位置信息
                            int index1 = regionLabel.indexOf("-");
                            int index2 = regionLabel.indexOf(":");
                            regionVariants.clear();
                            int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                            int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                            region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                        }
                        regionStart = var.getPosition();
                        regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                    }

                    regionVariants.add(var);
                }
                // Under the remaining-count rule, this trailing window can hold up to varSize +
                // minSize - 1 variants, for example 19 with 10 and 10.
                if (!regionVariants.isEmpty()) {
                    if (regionVariants.size() == 1) {
                        regionVariants.clear();
                        continue;
                    }
                    Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                    // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                    switch (TestType) {
                        case "RankSum":
                            flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                            break;
                        case "ChiTest":
                            region.chiTest(regionVariants);
                            break;
                    }
                    // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                    if (!flag) {
                        regionVariants.clear();
                        continue;
                    }

                    int regionSize = regionVariants.size();
                    int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                    regionLabel.append(regionEnd);
                    region.setLength(regionEnd - regionStart + 1);
                    region.setType(originalRegion.getType());
                    regions.add(region);

                    // 修改region的位置信息
                    int index1 = regionLabel.indexOf("-");
                    int index2 = regionLabel.indexOf(":");
                    regionVariants.clear();
                    int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                    int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                    region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                }
            }
            // 决定是否生成新的Region
            getNewResults(regions); // resultRegions 结果 只返回显著性检验结果为显著的Region
            // The connection opened in execute is closed here, after the results are built.
            rcon.close();
        }

        /**
         * Same width-based scan as the singleton's executeWithRegionLength, run on this task's
         * connection, which it closes at the end.
         */
        public void executeWithRegionLength() throws REngineException, REXPMismatchException {
            if (result != null) {
                result.clear();
            }
            List<Region> regions = new List<>();

            // regionLabel，chrom+regionStart start
            StringBuilder regionLabel = null;
            // regionVariants其中的变异数量大于等于滑动窗口设定的基本长度
            List<Variant> regionVariants = new List<>();

            boolean flag = "ChiTest".equals(TestType);  // 判断当前Region是否符合非0基因突变变异数比例的阈值

            // 窗口滑动循环开始
            for (int windowLen : windowLength) {
                int regionStart = -1;
                for (Variant var : variantsTmp) {
                    // 生成region的条件，当前region的长度超过指定对窗口长度阈值
                    if (regionStart < 0 || (var.getPosition() - regionStart) > windowLen) {
                        if (!regionVariants.isEmpty()) {
                            Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                            // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                            switch (TestType) {
                                case "RankSum":
                                    flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                                    break;
                                case "ChiTest":
                                    region.chiTest(regionVariants);
                                    break;
                            }
                            // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                            if (!flag) {
                                regionVariants.clear();
                                regionStart = var.getPosition();
                                regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                                regionVariants.add(var);
                                continue;
                            }

                            int regionSize = regionVariants.size();
                            int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                            regionLabel.append(regionEnd);
                            region.setLength(regionEnd - regionStart + 1);
                            region.setType(originalRegion.getType());
                            regions.add(region);

                            // 修改region的位置信息
                            int index1 = regionLabel.indexOf("-");
                            int index2 = regionLabel.indexOf(":");
                            regionVariants.clear();
                            int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                            int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                            region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                        }
                        regionStart = var.getPosition();
                        regionLabel = new StringBuilder(chromName + ":" + regionStart + "-");
                    }

                    regionVariants.add(var);
                }
                if (!regionVariants.isEmpty()) {
                    if (regionVariants.size() == 1) {
                        regionVariants.clear();
                        continue;
                    }
                    Region region = new Region(originalRegion.getLabel(), originalRegion.getType());
                    // 根据检测方法决定是否需要判断该区域是否符合变异百分比阈值
                    switch (TestType) {
                        case "RankSum":
                            flag = region.rankSum(rcon, regionVariants, caseMeta, controlMeta, nonZeroRatio);
                            break;
                        case "ChiTest":
                            region.chiTest(regionVariants);
                            break;
                    }
                    // 如果当前基因内部的某一区域不满足当前非零变异百分比阈值的条件，则不生成Region
                    if (!flag) {
                        regionVariants.clear();
                        continue;
                    }

                    int regionSize = regionVariants.size();
                    int regionEnd = regionVariants.get(regionSize - 1).getPosition();
                    regionLabel.append(regionEnd);
                    region.setLength(regionEnd - regionStart + 1);
                    region.setType(originalRegion.getType());
                    regions.add(region);

                    // 修改region的位置信息
                    int index1 = regionLabel.indexOf("-");
                    int index2 = regionLabel.indexOf(":");
                    regionVariants.clear();
                    int endPos = Integer.parseInt(regionLabel.substring(index1+1));
                    int startPos = Integer.parseInt(regionLabel.substring(index2+1, index1));
                    region.setCoordinate(Chromosome.get(chromName), startPos, endPos);
                }
            }
            // 决定是否生成新的Region
            getNewResults(regions); // resultRegions 结果 只返回显著性检验结果为显著的Region
            rcon.close();
        }

        /**
         * Same selection, ordering and retyping as the singleton's getNewResults, writing into
         * this task's resultRegions; clearing variantsTmp affects only the clone made in setTask.
         */
        public void getNewResults(List<Region> regions) {
            result = excludeRegions(regions, ratio, cutoff);

            result.sort(new Comparator<GenomeRegion>() {
                @Override
                public int compare(GenomeRegion o1, GenomeRegion o2) {
                    return Integer.compare(o1.start, o2.start);
                }
            });

            retype(result);

            for (int i = 0; i < result.size(); i++) {
                Region tmp = result.get(i);
                List<Variant> tmpVariants = tmp.getVariants();
                GenomeRegion gr = new GenomeRegion(tmp.getLabel(), tmp.getType());
                gr.setCoordinate(tmp.getChromID(), tmp.getStart(), tmp.getEnd());
                gr.setStartPointer(tmp.getStartPointer());
                gr.setEndPointer(tmp.getEndPointer());
                gr.setOutcomeVarPointers(tmp.getOutcomeVarPointers());
                switch (TestType) {
                    case "ChiTest":
                        gr.setP(tmp.pvalue);
                        break;
                }

                for (Variant var : tmpVariants) {
                    gr.addVariant(var);
                }
                this.resultRegions.add(gr);
            }

            result.clear();
            variantsTmp.clear();
        }

        public void retype(List<Region> regions) {
            int windowIndex = 1;
            for (Region region : regions) {
                region.windowIndex = windowIndex;
                region.setType(windowIndex * scale + region.getType());
                windowIndex = windowIndex + 1;
            }
        }

        // 更新窗口后的基因区域大小更新
        public void changeGeneSubRegionLength(Map<Integer, Map<Integer, int[]>> geneSubRegionLength, IndexableSet<String> geneSymbMap) {
            Map<Integer, int[]> typeLength = geneSubRegionLength.get(Integer.parseInt(this.originalRegion.getLabel()));
            if (typeLength == null) {
                return;
            }
            // The lookup above runs outside the lock. Only the writes into the gene's inner map
            // are serialized, and only against other code that synchronizes on the same outer map.
            synchronized (geneSubRegionLength) {
                for (GenomeRegion gr: resultRegions) {
                    typeLength.put(gr.getType(), new int[]{gr.getEnd() - gr.getStart() + 1, gr.getStart(), gr.getEnd()});
                }
            }
        }

        /**
         * exclude the explain region which with smaller region have lower p value
         * @param regions the region which to be judged
         * @param ratio    the max ratio of repetition
         * @param cutoff fdr cutoff.
         * @return the new regions
         */
        public static List<Region> excludeRegions(List<Region> regions, float ratio, float cutoff) {
            // Same selection as the singleton's excludeRegions; the correction switch comes from
            // the singleton, not from this task's correction field.
            List<Region> result = new List<>();

            if (regions.isEmpty()) {
                return result;
            }

            // sort for t in terms of pv
            regions.sort(new Comparator<Region>() {
                @Override
                public int compare(Region o1, Region o2) {
                    int pValueComparison = Double.compare(o1.pvalue, o2.pvalue);
                    if (pValueComparison != 0) { // if pvalues are not equal, return the comparison result
                        return pValueComparison;
                    } else { // if pvalues are equal, prioritize the one with fewer variant size
                        return Integer.compare(o1.getVariants().size(), o2.getVariants().size());
                    }
                }
            });

            while (!regions.isEmpty()) {
                double[] pV = getPValues(regions);

                double fdr = DynamicScanWindows.getInstance().correction ? Summary.benjaminiHochbergFDR(cutoff, pV) : cutoff;

                Region target = regions.get(0);
                if (target.pvalue > fdr) {  // 保留FDR 校正前的P值
                    break;
                }

                regions.remove(target);
                result.add(target);

                removeRepeatRegion(regions, target, ratio);
            }
            regions.clear();
            return result;
        }

        /**
         * 判断 t0 和 t 区域是否存在覆盖
         * @param t0    t0
         * @param t     t
         * @param ratio the max ratio of repeat
         * @return 是否需要移除 t0
         */
        public static boolean needRemove(Region t0, Region t, float ratio) {
            // Same overlap rule as the outer class's needRemove.
            int start = t.start;
            int end = t.end;

            int tmpStart = t0.start;
            int tmpEnd = t0.end;
            int len = end - start;
            int tmpLen = tmpEnd - tmpStart;

            boolean flag = t0.equals(t);

            int overlapStart = Math.max(start, tmpStart);
            int overlapEnd = Math.min(end, tmpEnd);
            int overlapLen = Math.max(0, overlapEnd - overlapStart);
            if (tmpStart >= start && tmpEnd <= end) {
                return true;
            } else if (tmpStart < start && tmpEnd > end) {
                return (overlapLen / (float) tmpLen) >= ratio || flag;
            } else if (tmpStart <= start && start < tmpEnd) {
                return (overlapLen / (float) tmpLen) >= ratio || flag || (overlapLen / (float) len) >= ratio;
            } else if (tmpStart <= end && end < tmpEnd) {
                return (overlapLen / (float) tmpLen) >= ratio || flag || (overlapLen / (float) len) >= ratio;
            } else if (tmpEnd >= start && tmpStart <= end) { // overlap
                return flag;
            }
            return false;
        }

        public static void removeRepeatRegion(List<Region> regionList, Region target, float ratio) {
            regionList.removeIf((IFilter<Region>) region -> needRemove(region, target, ratio));
        }

        public static double[] getPValues(List<Region> regions) {
            int size = regions.size();
            double[] pV = new double[size];

            for (int i = 0; i < size; i++) {
                pV[i] = regions.get(i).pvalue;
            }
            return pV;
        }

        /**
         * 当前搜索停止条件是否满足
         * @param regions 满足条件的 Region 序列
         * @param cutoff  阈值
         * @return 如果当前的搜索是显著的，则返回 true
         */
        public static boolean endCondition(List<Region> regions, double cutoff) {
            // Same test as the outer endCondition, including the strict comparison and the
            // correction that is always applied.
            if (regions.isEmpty()) {
                return true;
            }

            boolean flag = true;
            double[] pV = getPValues(regions);
            double fdr = Summary.benjaminiHochbergFDR(cutoff, pV);
            for (Region region : regions) {
                if (region.pvalue < fdr) {
                    flag = false;
                    break;
                }
            }
            return flag;
        }

        /**
         * Span check on this task's copied lengthThreshold, read at construction.
         */
        public boolean judgeByLength(List<Variant> variants) {
            int start = variants.get(0).getPosition();
            int end = variants.get(variants.size() - 1).getPosition();
            return end - start + 1 > lengthThreshold;
        }

        public boolean judgeBySize(List<Variant> variantsTmp) {
            return variantsTmp.size() > variantSizeThreshold;
        }

        public boolean judge(Map<Integer, Map<Integer, int[]>> geneSubRegionLength, GenomeRegion gene) {
            Map<Integer, int[]> typeLength = geneSubRegionLength.get(Integer.parseInt(gene.getLabel()));
            if (typeLength == null) {
                return false;
            }
            if (typeLength.size() == 1) {
                return false;
            }

            int[] length = typeLength.get(gene.getType());
            if (length == null) {
                return false;
            }
            return length[0] > lengthThreshold;
        }

        public boolean scanSignificant() {
            return !resultRegions.isEmpty();
        }

        /**
         * Set through useFDRCorrection, but excludeRegions is static and reads the singleton's
         * flag when it selects windows.
         */
        boolean correction = true;

        public void useFDRCorrection(boolean useFDRCorrection) {
            this.correction = useFDRCorrection;
        }
    }
}
