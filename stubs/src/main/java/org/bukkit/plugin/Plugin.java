/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    File getDataFolder();

    Logger getLogger();

    Server getServer();
}
