// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (host program; see README).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client's side of the connection to the integrated server. Commands are logged; a teleport of
 * the player ({@code tp [@s] x y z [yaw pitch]}, {@code ~} for relative) is applied to it.
 */
public class ClientPacketListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** sendCommand: the command without its leading slash. */
    public void m_246623_(String command) {
        LOGGER.info("Command: /{}", command);
        // Vanilla sends the command to the server. Here it stays on the client, and only a
        // teleport acts.
        String[] args = command.trim().split("\\s+");
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !(args[0].equals("tp") || args[0].equals("teleport"))) {
            return;
        }
        int i = args.length > 1 && args[1].startsWith("@") ? 2 : 1;
        if (args.length - i < 3) {
            return;
        }
        double x = coordinate(args[i], player.m_20185_());
        double y = coordinate(args[i + 1], player.m_20186_());
        double z = coordinate(args[i + 2], player.m_20189_());
        player.m_6034_(x, y, z);
        player.f_19854_ = player.f_19790_ = x;
        player.f_19855_ = player.f_19791_ = y;
        player.f_19856_ = player.f_19792_ = z;
        if (args.length - i >= 5) {
            player.m_146922_((float) coordinate(args[i + 3], player.m_146908_()));
            player.m_146926_((float) coordinate(args[i + 4], player.m_146909_()));
            player.f_19859_ = player.m_146908_();
            player.f_19860_ = player.m_146909_();
        }
    }

    private static double coordinate(String arg, double current) {
        if (arg.startsWith("~")) {
            return current + (arg.length() > 1 ? Double.parseDouble(arg.substring(1)) : 0.0);
        }
        return Double.parseDouble(arg);
    }
}
