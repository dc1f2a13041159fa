/*
 * Estimates how many variants in a set act independently, based on their linkage disequilibrium.
 * It fills a matrix with absolute pairwise R values, takes a Cholesky factor, and floors the sum
 * of squared diagonal entries, capped at the variant count. When the factor cannot be found,
 * negative eigenvalues are lifted to a tiny positive value and the rebuilt matrix is factored
 * instead. One overload handles a whole list, another handles consecutive index blocks in
 * parallel, and a third first loads every variant from a GTB file.
 */
package edu.ixlaza.pmglab.kgga.command.python.toolkit;

import edu.ixlaza.pmglab.analysis.GenotypeLDUtils;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.CholeskyDecomposition_F64;
import org.ejml.interfaces.decomposition.EigenDecomposition_F64;

public enum ValidVariantCounter {
    INSTANCE;

    public static void main(String[] args) throws IOException {
        String source = "/Users/example-user/KGGA/resources/AD/merged_data_2_hg38_2.gtb";
        String index = "/Users/example-user/KGGA/resources/AD/results/XgboostBasedWeightSampleTask/model_need_variant_index.tsv";
        TextReader textReader = TextReader.setInput(index).setHeaderParser(IHeaderParser.FIRST_LINE).instance();

        // Discards forty records so the next read returns the forty-first, whose columns snp1 to
        // snp5000 give positions passed to seek.
        for (int i = 0; i < 40; i++) {
            textReader.read();
        }

        List<Variant> variants = new ArrayList<>();

        GTBReader reader = new GTBReader(source);
        TextRecord textRecord = textReader.read();
        for (int j = 0; j < 5000; j++) {
            reader.seek(textRecord.get("snp" + ( j + 1 )).toLong());
            variants.add(reader.read());
        }
        int validCount = INSTANCE.calculateValidVariant(variants);

        reader.close();
        textReader.close();
        System.out.println(validCount);
    }

    public IntList calculateValidVariant(IntList blocks, String gtbFile, int threads) throws IOException {
        GTBReader reader = new GTBReader(gtbFile);

        List<Variant> variants = new ArrayList<>();
        // Holds every variant of the file in memory before the blocks are processed.
        for (long i = 0; i < reader.numOfVariants(); i++) {
            variants.add(reader.read());
        }

        reader.close();

        return calculateValidVariant(blocks, variants, threads);
    }

    public IntList calculateValidVariant(IntList blocks, List<Variant> variants, int threads) {
        // Half the genotype count of the first variant, passed to the LD calculation for every
        // pair.
        int minN = (int) ( variants.get(0).getGenotypes().size() * 0.5 );

        // Blocks are boundaries: [0, 3, 7] means variants 0-2 and 3-6, giving two counts.
        int[] validCounts = new int[blocks.size() - 1];
        ThreadQueue threadQueue = new ThreadQueue(threads);

        for (int i = 0; i < blocks.size() - 1; i++) {
            int finalI = i;
            // Each task writes only its own slot of validCounts.
            threadQueue.addTask( (s, c) -> {
                int start = blocks.fastGet(finalI);
                int end = blocks.fastGet(finalI + 1);
                int size = end - start;

                DMatrixRMaj ldMatrix = new DMatrixRMaj(size, size);

                List<Variant> subVariants = variants.subList(start, end);
                for (int x = 0; x < size; x++) {
                    // The diagonal is 1; a pair whose R is NaN keeps 0, and other pairs store the
                    // absolute value symmetrically.
                    ldMatrix.set(x, x, 1);

                    for (int y = x + 1; y < size; y++) {
                        float r2 = (float) GenotypeLDUtils.INSTANCE
                                .apply(subVariants.get(x), subVariants.get(y), minN)
                                .get("R");

                        if (Float.isNaN(r2)) {
                            continue;
                        }
                        float absR2 = Math.abs(r2);

                        ldMatrix.set(x, y, absR2);
                        ldMatrix.set(y, x, absR2);
                    }
                }

                CholeskyDecomposition_F64<DMatrixRMaj> chol = DecompositionFactory_DDRM.chol(ldMatrix.numRows, true);
                DMatrixRMaj L;

                // Decomposes a copy so ldMatrix keeps its values for the fallback; getT then
                // overwrites the passed matrix with the factor.
                if (!chol.decompose(ldMatrix.copy())) {
                    DMatrixRMaj adjustMatrix = adjustMatrix(ldMatrix);
                    chol.decompose(adjustMatrix);
                    L = chol.getT(adjustMatrix);
                } else {
                    L = chol.getT(ldMatrix);
                }

                double sum = 0;
                for (int k = 0; k < size; k++) {
                    double diag = L.get(k, k);

                    if (!Double.isNaN(diag)) {
                        sum += diag * diag;
                    }
                }

                // For two variants with |R| of 0.6, the factor's diagonal is 1 and 0.8, so the sum
                // is 1.64 and the count is 1.
                validCounts[finalI] = (int) Math.min(size, Math.floor(sum));
            });
        }

        threadQueue.close();

        return new IntList(validCounts);
    }

    public int calculateValidVariant(List<Variant> variants) {
        int minN = (int) ( variants.get(0).getGenotypes().size() * 0.5 );
        int size = variants.size();

        DMatrixRMaj ldMatrix = new DMatrixRMaj(size, size);
        for (int x = 0; x < size; x++) {
            ldMatrix.set(x, x, 1);

            for (int y = x + 1; y < size; y++) {
                float r2 = (float) GenotypeLDUtils.INSTANCE
                        .apply(variants.get(x), variants.get(y), minN)
                        .get("R");

                // As in the block version, NaN pairs keep 0 off the diagonal.
                if (Float.isNaN(r2)) {
                    continue;
                }
                float absR2 = Math.abs(r2);

                ldMatrix.set(x, y, absR2);
                ldMatrix.set(y, x, absR2);
            }
        }

        CholeskyDecomposition_F64<DMatrixRMaj> chol = DecompositionFactory_DDRM.chol(ldMatrix.numRows, true);
        DMatrixRMaj L;

        // Uses the same Cholesky and fallback steps as the block version.
        if (!chol.decompose(ldMatrix.copy())) {
            DMatrixRMaj adjustMatrix = adjustMatrix(ldMatrix);
            chol.decompose(adjustMatrix);
            L = chol.getT(adjustMatrix);
        } else {
            L = chol.getT(ldMatrix);
        }

        double sum = 0;
        for (int k = 0; k < size; k++) {
            double diag = L.get(k, k);

            if (!Double.isNaN(diag)) {
                sum += diag * diag;
            }
        }

        // The sum is floored, then capped at size, so rounding can never raise the count above the
        // number of variants.
        return (int) Math.min(size, Math.floor(sum));
    }

    /**
     * Builds a nearby positive definite matrix: eigenvalues below zero become about 1e-10, and the
     * matrix is rebuilt as V·D·Vᵀ from the eigenvectors. A failed eigendecomposition throws
     * RuntimeException.
     */
    private DMatrixRMaj adjustMatrix(DMatrixRMaj matrix) {
        EigenDecomposition_F64<DMatrixRMaj> eig = DecompositionFactory_DDRM.eig(matrix.numRows, true);
        if (!eig.decompose(matrix)) {
            throw new RuntimeException("特征分解失败");
        }

        // 提取特征值
        double[] evals = new double[matrix.numRows];
        DMatrixRMaj eigenvectors = new DMatrixRMaj(matrix.numRows, matrix.numRows);
        for (int i = 0; i < matrix.numRows; i++) {
            evals[i] = eig.getEigenvalue(i).real;
            DMatrixRMaj v = eig.getEigenVector(i);
            // Column i of eigenvectors pairs with evals[i], which the rebuild relies on.
            CommonOps_DDRM.insert(v, eigenvectors, 0, i); // 将特征向量赋值给 eigenvectors 的第 i 列
        }

        // 将小于 0 的特征值设置为 1e-10
        for (int i = 0; i < evals.length; i++) {
            if (evals[i] < 0) {
                // The float literal widens to roughly 1e-10 rather than exactly 1e-10.
                evals[i] = 1e-10f;
            }
        }

        // 创建一个与调整后的特征值相对应的对角矩阵
        DMatrixRMaj diag = new DMatrixRMaj(evals.length, evals.length);

        for (int i = 0; i < evals.length; i++) {
            diag.set(i, i, evals[i]);  // 使用 set 方法将特征值放到对角矩阵的对应位置
        }

        // 重构矩阵
        DMatrixRMaj temp = new DMatrixRMaj(matrix.numRows, matrix.numRows);  // 临时矩阵
        DMatrixRMaj result = new DMatrixRMaj(matrix.numRows, matrix.numRows);  // 结果矩阵

        // 计算 reconstructed = eigenvectors * diag * eigenvectors.T
        CommonOps_DDRM.mult(eigenvectors, diag, temp);  // temp = eigenvectors * diag
        CommonOps_DDRM.multTransB(temp, eigenvectors, result);  // result = temp * eigenvectors.T

        return result;
    }
}
