/*
 * Stands in for the ZenleNix scripting plugin (dev.zenlenix.bukkit): the plugin itself, built into
 * the stand-in server as "ZenleNix". At enable it reads plugins/ZenleNix/scripts/*.txt and adds
 * the console verb "script LINE", which reads one expression with no player and prints its value.
 */
package dev.zenlenix.bukkit;

import dev.zenlenix.api.Reader;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.Context;

import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import standin.server.StandInServer;

/** The scripting plugin. */
public final class ZenleNixPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        ZenleNixAPI.reloadScripts();
        StandInServer.get().addVerb("script", ZenleNixPlugin::script);
    }

    private static void script(String line) {
        try {
            Reader r = new Reader(line);
            Node.Expression e = r.expression();
            if (!r.atEnd()) {
                throw new ScriptException("Unexpected words after the value in: " + line);
            }
            StandInServer.print(Values.str(e.eval(new Context(Map.of(), null))));
        } catch (ScriptException e) {
            StandInServer.print("Script error: " + e.getMessage());
        }
    }
}
