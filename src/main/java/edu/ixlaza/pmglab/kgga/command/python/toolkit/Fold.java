/*
 * Builds stratified k-fold splits of sample indices and saves or loads them with Java
 * serialization. stratifiedKFold groups indices by label, shuffles each group and deals it across
 * the folds. It then makes each fold the test set once, with all other folds as training data.
 * saveFolds writes a count followed by each Fold, and loadFolds reads them back in that order.
 */
package edu.ixlaza.pmglab.kgga.command.python.toolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Fold implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * These fields are public and mutable; the constructor stores the given lists as passed.
     */
    public List<Integer> trainIndices;
    public List<Integer> testIndices;

    public Fold(List<Integer> train, List<Integer> test) {
        this.trainIndices = train;
        this.testIndices = test;
    }

    /**
     * 生成k折交叉验证的分折结果
     * @param labels 目标标签数组
     * @param nSplits 分折数量
     * @return 分折结果列表
     */
    public static List<Fold> stratifiedKFold(double[] labels, int nSplits) {
        // 初始化类别索引映射
        Map<Double, List<Integer>> classIndices = new HashMap<>();
        for (int i = 0; i < labels.length; i++) {
            // Labels are grouped by Double equality, so 0.0 and -0.0 form separate classes while
            // all NaN labels share one.
            classIndices.computeIfAbsent(labels[i], k -> new ArrayList<>()).add(i);
        }

        // Unseeded, so each call yields a different split.
        Random random = new Random();
        List<Fold> result = new ArrayList<>();
        List<List<Integer>> globalFolds = new ArrayList<>();

        // 初始化全局折叠容器
        for (int i = 0; i < nSplits; i++) {
            globalFolds.add(new ArrayList<>());
        }

        // 分层抽样逻辑
        for (List<Integer> indices : classIndices.values()) {
            Collections.shuffle(indices, random);

            // A class of 10 samples with nSplits 3 gets foldSize 3 and extra 1, so the folds
            // receive 4, 3 and 3; the earliest folds absorb remainders. An nSplits of zero throws
            // ArithmeticException once any label exists.
            int foldSize = indices.size() / nSplits;
            int extra = indices.size() % nSplits;
            int start = 0;

            for (int foldIndex = 0; foldIndex < nSplits; foldIndex++) {
                int end = start + foldSize + (foldIndex < extra ? 1 : 0);
                globalFolds.get(foldIndex).addAll(indices.subList(start, end));
                start = end;
            }
        }

        // 创建训练/测试集划分
        for (int i = 0; i < nSplits; i++) {
            // Copied so shuffling it leaves globalFolds, which later iterations read for training
            // sets, unchanged.
            List<Integer> testIndices = new ArrayList<>(globalFolds.get(i));
            List<Integer> trainIndices = new ArrayList<>();

            // 合并其他折叠作为训练集
            for (int j = 0; j < nSplits; j++) {
                if (j != i) {
                    trainIndices.addAll(globalFolds.get(j));
                }
            }

            // 最终打乱顺序
            Collections.shuffle(trainIndices, random);
            Collections.shuffle(testIndices, random);

            result.add(new Fold(trainIndices, testIndices));
        }

        return result;
    }

    /**
     * 将折叠结果保存到文件
     * @param folds 折叠结果
     * @param filePath 文件路径
     * @throws IOException
     */
    public static void saveFolds(List<Fold> folds, String filePath) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)))) {
            // The leading count tells loadFolds how many objects follow.
            oos.writeInt(folds.size());
            for (Fold fold : folds) {
                oos.writeObject(fold);
            }
        }
    }

    /**
     * 从文件中加载折叠结果
     * @param filePath 文件路径
     * @return 折叠结果列表
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static List<Fold> loadFolds(String filePath) throws IOException, ClassNotFoundException {
        List<Fold> folds = new ArrayList<>();
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
            int foldCount = ois.readInt();
            for (int i = 0; i < foldCount; i++) {
                // Throws ClassNotFoundException or ClassCastException if the file holds anything
                // other than this layout.
                folds.add((Fold) ois.readObject());
            }
        }
        return folds;
    }
}
