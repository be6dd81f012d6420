/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import standin.server.StandInServer;

/** A configuration read from a YAML file with snakeyaml. */
public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /**
     * Reads the file; a missing, unreadable or malformed file gives an empty configuration and a
     * printed line, as Bukkit logs it.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            if (file.exists()) {
                StandInServer.print("[Server] WARN Cannot load " + file);
            }
            return new YamlConfiguration(Map.of());
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object doc = new Yaml().load(in);
            if (doc != null && !(doc instanceof Map)) {
                throw new YAMLException("Top level is not a Map.");
            }
            return new YamlConfiguration((Map<?, ?>) doc);
        } catch (IOException | YAMLException e) {
            StandInServer.print("[Server] WARN Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }
}
