/*
 * Stand-in for a Minecraft server (Spigot 1.21.4): loads plugins, ticks, runs console lines.
 * Placeholder of the contract; the stand-in server issue fills it.
 */
package standin.server;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import standin.server.world.WorldHost;

public final class StandInServer {
    /** Starts in-process on a folder; the calling thread is the primary thread. */
    public static StandInServer start(Path folder, ClassLoader... classpathPlugins) {
        throw new UnsupportedOperationException();
    }

    /** The running server. */
    public static StandInServer get() {
        throw new UnsupportedOperationException();
    }

    public WorldHost worlds() {
        throw new UnsupportedOperationException();
    }

    /** Every line the server prints goes through here. */
    public static void print(String line) {
        System.out.println(line);
    }

    /** A console verb: the first word of a console line, handed the rest of the line. */
    public void addVerb(String name, Consumer<String> handler) {
    }

    /** Runs one console line (a command or a verb) and returns the lines printed meanwhile. */
    public List<String> console(String line) {
        throw new UnsupportedOperationException();
    }

    public void tick(int ticks) {
    }

    public void stop() {
    }

    public static void main(String[] args) {
    }
}
