/*
 * Reads the proxy-related settings from spigot.yml and the two Paper config files, and turns any
 * hits into a warning about where players would fetch the pack. detect gathers readable findings,
 * and warning uses those plus the pack settings to decide whether anything is said.
 */
package dev.zenlenix.bench.pack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Whether this server's configuration says it sits behind a proxy, in which case players would reach
 * the pack server through the proxy's address.
 */
final class ProxyCheck {

    private ProxyCheck() {
    }

    /** The proxy facts found under {@code serverRoot}; empty when nothing looks in front of this server. */
    static List<String> detect(File serverRoot) {
        // paper-global.yml sits under the config directory while paper.yml sits at the root; each
        // missing file loads as null.
        return detect(
                load(new File(serverRoot, "spigot.yml")),
                load(new File(new File(serverRoot, "config"), "paper-global.yml")),
                load(new File(serverRoot, "paper.yml")));
    }

    /** The same decision, over files already parsed. Any of the three may be absent. */
    static List<String> detect(YamlConfiguration spigot, YamlConfiguration paperGlobal,
                               YamlConfiguration paperLegacy) {
        List<String> found = new ArrayList<>();
        // Every key defaults to false, so a missing key counts as no proxy. Each hit adds one
        // description, always in this order.
        if (spigot != null && spigot.getBoolean("settings.bungeecord", false)) {
            found.add("BungeeCord mode (spigot.yml settings.bungeecord)");
        }
        if (paperGlobal != null && paperGlobal.getBoolean("proxies.velocity.enabled", false)) {
            found.add("Velocity forwarding (paper-global.yml proxies.velocity.enabled)");
        }
        if (paperGlobal != null && paperGlobal.getBoolean("proxies.proxy-protocol", false)) {
            found.add("the PROXY protocol (paper-global.yml proxies.proxy-protocol)");
        }
        if (paperLegacy != null && paperLegacy.getBoolean("settings.velocity-support.enabled", false)) {
            found.add("Velocity forwarding (paper.yml settings.velocity-support.enabled)");
        }
        return found;
    }

    /**
     * The warning to log, or null when there is nothing worth saying.
     *
     * <p>Silent when no proxy was found, when {@code pack.url} is set, or when {@code pack.host} is set
     * outside game-port mode.
     */
    static String warning(List<String> found, String configuredUrl, String configuredHost, boolean gamePortMode) {
        // && binds tighter than ||, so the host only silences the warning outside game-port mode:
        // with findings, a blank url, game-port mode on and a host set, it still warns.
        // configuredUrl and configuredHost must be non-null.
        if (found.isEmpty()
                || !configuredUrl.isBlank()
                || !gamePortMode && !configuredHost.isBlank()) {
            return null;
        }
        return "Pack server: this server is behind a proxy (" + String.join(", ", found)
                + "). Players would download the pack from the proxy's address, which does not serve it. "
                + "Set pack.through-game-port: false, pack.host to this server's public address and open "
                + "pack.port, or upload pack.zip somewhere and set pack.url.";
    }

    /** The file parsed, or null when it is missing or cannot be read. */
    private static YamlConfiguration load(File file) {
        // Directories and missing paths give null without any attempt to parse.
        if (!file.isFile()) return null;
        try {
            return YamlConfiguration.loadConfiguration(file);
        } catch (RuntimeException e) {
            // A runtime failure while loading counts as a missing file, so detection goes on with
            // the other files.
            return null;
        }
    }
}
