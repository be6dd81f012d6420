/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: name, version, main class, depend and commands. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands;

    /** Reads a plugin.yml; name, version and main are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object doc = new Yaml().load(stream);
        if (!(doc instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null
                || map.get("version") == null) {
            // A missing name, version or main throws an unchecked IllegalArgumentException here,
            // where Bukkit's constructor throws its checked InvalidDescriptionException; this stub
            // also takes any name text, which Bukkit checks against its allowed characters.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        this.name = map.get("name").toString();
        this.version = map.get("version").toString();
        this.main = map.get("main").toString();
        this.depend = map.get("depend") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> cmds.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        this.commands = cmds;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
        this.commands = Map.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    /** Each declared command's entries (aliases, permission, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
