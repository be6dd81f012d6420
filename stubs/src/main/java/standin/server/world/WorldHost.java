/*
 * Stand-in for a Minecraft server: its one world, the entities and players in it, and the console
 * verbs that make players act.
 */
package standin.server.world;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import standin.server.StandInServer;

public final class WorldHost {
    public WorldHost(StandInServer server) {
    }

    public World getWorld(String name) {
        return null;
    }

    public List<World> worlds() {
        return List.of();
    }

    public Entity getEntity(UUID id) {
        return null;
    }

    public Player getPlayer(UUID id) {
        return null;
    }

    public Player getPlayerExact(String name) {
        return null;
    }

    public Collection<? extends Player> onlinePlayers() {
        return List.of();
    }

    /** One tick of the world, after the due plugin tasks: entities move. */
    public void tick() {
    }
}
