/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plugin declared in its plugin.yml; the plugin's executor runs it. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name, aliases, permission);
        this.owner = owner;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    /** The permission check, then the executor; a false answer shows the usage as Bukkit does. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            if (usage != null && !usage.isEmpty()) {
                for (String line : usage.replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
            return false;
        }
        return true;
    }
}
