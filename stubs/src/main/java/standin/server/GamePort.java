/*
 * Stand-in for a Minecraft server's network side (Spigot 1.21.4): a netty server on the game port.
 * Each connection's pipeline has the game's read timeout under the name "timeout" and a plain game
 * handler that prints what arrived and sends the bytes back. The listening channel futures are kept
 * in a list field of a holder field, where a real server keeps them.
 */
package standin.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

/** The game port: what {@code StandInServer.getServer()} hands out, as a server's core object. */
public final class GamePort {
    /** Holds the listening channels, as the game's connection listener does. */
    static final class Connection {
        final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    }

    /** Seconds a game connection may stay silent. */
    static final int READ_TIMEOUT = 30;

    private final Connection connection = new Connection();
    private final EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Server IO", true));
    private final InetSocketAddress bound;

    /** Binds the port; port 0 takes a free one. */
    GamePort(String ip, int port) {
        InetSocketAddress at = ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
        ChannelFuture future = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) {
                    ch.pipeline().addLast("timeout", new ReadTimeoutHandler(READ_TIMEOUT))
                        .addLast("packet_handler", new Game());
                }
            }).bind(at).syncUninterruptibly();
        connection.channels.add(future);
        bound = (InetSocketAddress) future.channel().localAddress();
    }

    int port() {
        return bound.getPort();
    }

    void close() {
        synchronized (connection.channels) {
            connection.channels.forEach(f -> f.channel().close().syncUninterruptibly());
            connection.channels.clear();
        }
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The game side of a connection: prints how many bytes came and sends them back. */
    private static final class Game extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof ByteBuf buf) {
                StandInServer.print("[Server] Game port: " + buf.readableBytes() + " bytes from " + ctx.channel().remoteAddress());
                ctx.writeAndFlush(buf);
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
