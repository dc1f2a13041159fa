package edu.ixlaza.pmglab.kgga;

import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class ResourceConfig {

    private static String global = "/home/user/MyJava/idea/kggseq/resources/";
    private static String refGene = "gene/kggseqv1.1_hg38_refGene.txt.gz";

    private ResourceConfig() {
    }

    @DynamicOption(names = "--source", args = "global", converter = ResourceSetting.class, arbitrary = true)
    Void setting;

    enum ResourceSetting implements IDynamicConverter<Void> {
        INSTANCE;

        @Override
        public Void convert(String s, Map<String, String> map) {
            // 设置 global
            if (map.containsKey("global")) {
                // Only static fields are visited, because they are read and set with a null
                // target; "/data" plus "gene/a.gz" gives "/data/gene/a.gz".
                for (Field field : ResourceConfig.class.getDeclaredFields()) {
                    if (field.getName().equals("global") || !Modifier.isStatic(field.getModifiers())) continue;

                    try {
                        field.setAccessible(true);
                        field.set(null, map.get("global") + "/" + field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // 覆盖参数
            for (String key : map.keySet()) {
                // Apart from "global", each key must be "-" followed by a field name; a bare "-"
                // or a key without the dash is rejected.
                if (key.equals("global")) continue;
                if (key.length() == 1 || !key.startsWith("-")) throw new ParameterException("");

                String resourceName = key.substring(1);
                try {
                    // Overrides run after the global prefix is applied, so an overridden path is
                    // stored exactly as given.
                    Field field = ResourceConfig.class.getDeclaredField(resourceName);
                    field.setAccessible(true);
                    field.set(null, map.get(key));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }
}
