/*
 * Dumps a map to a YAML file with SnakeYAML in block style, writing non-ASCII characters as-is.
 * I/O failures are wrapped in UncheckedIOException, so callers handle no checked exception.
 */
package com.calnelor.utils.yaml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes resource trees as YAML.
 */
public final class ResourceYamlUtils {

    private ResourceYamlUtils() {
    }

    /**
     * Writes {@code yamlMap} to {@code filePath} in block style (an empty document for null).
     */
    public static void writeYmlResource(String filePath, Map<String, Object> yamlMap) {
        DumperOptions options = new DumperOptions();
        // Block style writes each nested key on its own indented line instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        Yaml yaml = new Yaml(options);
        // The file is created or truncated before the null check, so a null map leaves an empty
        // file. The writer is set to UTF-8 because allowUnicode writes characters unescaped.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(filePath)), StandardCharsets.UTF_8)) {
            if (yamlMap != null) {
                yaml.dump(yamlMap, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
