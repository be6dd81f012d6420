/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.command;

import java.util.List;

/** A command by name, with its aliases and the permission it needs (null: none). */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, List<String> aliases, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    /** Whether the sender may run it; tells the sender when not. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    /** Runs the command as the sender; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
