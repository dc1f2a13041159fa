/*
 * Adds the files named by a path or a glob pattern to a caller's list, then returns the
 * column-name line of the first listed file. For GTB files that line is built from field metadata;
 * otherwise it is the first text line after "##" lines. Fixed annotation and output file names are
 * also held here. Names of glob-matched files persist in a static set across calls so that a
 * repeated name is rejected.
 */
package edu.ixlaza.pmglab.kgga.io;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.loader.CCFChunk;
import edu.ixlaza.pmglab.ccf.loader.CCFLoader;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum InputOutputFileSet {
    INSTANCE;

    /**
     * Filled only by glob matches, and shared by all calls. A direct path is neither checked
     * against it nor added to it.
     */
    public static final Set<String> availableFileNameSet = new HashSet<>();
    private static final String annotationFileName = "variants.annot.hg38.gtb";
    private static final String annotationGtyFileName = "variants.annot.gty.hg38.gtb";
    private static final String annotationFileNameNoExtension = "variants.annot.hg38";
    private static final String outputFileName = "variants.hg38.tsv.gz";

    public static Bytes collectFiles(String filePath, List<LiveFile> inputFiles) {
        LiveFile file = null;
        ReaderStream stream = null;
        Bytes line = null;

        try {
            // 去除引号（以防Java获取字符串时文件路径自带引号，导致问题）
            filePath = filePath.replaceAll("^['\"]|['\"]$", "");

            // 判断文件路径是否含有通配符
            String wildcardRegex = ".*[*?\\[{(].*";

            if (filePath.matches(wildcardRegex)) {
                // 待读取的线性文件
                java.util.List<String> matchingFiles = new ArrayList<>();
                // The glob matches only file names within one directory, without recursion. For
                // "data/chr*.vcf.gz" the directory is "data" and the pattern is "chr*.vcf.gz".
                // With no parent, the current directory is listed.
                Path parent = Paths.get(filePath).getParent();
                // 无父目录时在当前目录中匹配
                Path path = parent == null ? Paths.get(".") : parent;
                String globPattern = parent == null ? filePath : filePath.substring(parent.toString().length() + 1);
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + globPattern);
                try (Stream<Path> walk = Files.list(path)) {
                    walk.filter(Files::isRegularFile)
                            .filter(entry -> matcher.matches(entry.getFileName()))
                            .map(Path::toString)
                            .collect(Collectors.toCollection(() -> matchingFiles));

                    // A pattern that matches nothing raises a ParameterException.
                    if (matchingFiles.isEmpty()) {
                        String info = "No matching files found in " + filePath;
                        throw new ParameterException(info);
                    }

                    for (String matchingFile : matchingFiles) {
                        file = LiveFile.of(matchingFile);

                        // Two matches with the same file name, or a name seen in an earlier call,
                        // raise a ParameterException.
                        if (availableFileNameSet.contains(file.getName())) {
                            String info = "Duplicate file name " + file;
                            throw new ParameterException(info);
                        }

                        availableFileNameSet.add(file.getName());
                        inputFiles.add(file);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // The header is read from the list's first element, which may have been added
                // before this call.
                file = inputFiles.get(0);
            } else {
                file = LiveFile.of(filePath);
                inputFiles.add(file);
            }

            // The GTB branch is chosen by the path's suffix, so a glob must itself end in .gtb.
            // Field names are joined with tabs, and the trailing tab is removed.
            if (filePath.endsWith(".gtb")) {
                CCFLoader loader = new CCFLoader(List.singleton(CCFChunk.Type.FIELD_GROUP_META));
                CCFTable table = loader.parse(file);
                GTBManager gtb = new GTBManager(table);
                IFieldCollection fields = gtb.getAllFields();

                StringBuilder sb = new StringBuilder();
                for (FieldMeta field : fields) {
                    sb.append(field.simpleName());
                    sb.append("\t");
                }
                int len = sb.length();
                line = new Bytes(sb.delete(len - 1, len).toString());
            } else {
                stream = file.openAsText();

                // 跳过 "##" 开头的元信息行
                while ((line = stream.readline()) != null) {
                    // "##" meta lines are skipped, and the first other line is taken as the
                    // header.
                    if (!line.startsWith("##".getBytes())) {
                        break;
                    }
                }

                assert line != null;
                // A single leading '#' is dropped, so "#CHROM\tPOS" becomes "CHROM\tPOS".
                if (line.startsWith((byte) '#')) {
                    line = line.subBytes(1);
                }

                stream.close();
            }

            return line;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAnnotationFileName() {
        return annotationFileName;
    }

    public static String getAnnotationFileNameNoExtension() {
        return annotationFileNameNoExtension;
    }

    public static String getAnnotationGtyFileName() {
        return annotationGtyFileName;
    }

    public static String getOutputFileName() {
        return outputFileName;
    }
}
