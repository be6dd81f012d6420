/*
 * Sits first on a game connection and peeks at its opening bytes. If they spell "GET " or "HEAD ",
 * the handler switches into HTTP mode: it drops the game's read timeout, waits for the blank line
 * that ends the request head (within MAX_HEAD bytes and a head timer), asks PackBytes.match for
 * the requested path, answers 200 with the zip or 404, and closes. Any other start is forwarded
 * unchanged as one retained slice, and the handler removes itself. The http and done flags and the
 * timer are per-connection state, which is why the Factory makes a new instance for every
 * connection.
 */
package dev.zenlenix.bench.pack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/// Answers plain HTTP requests for the pack on the game's listening channel.
/// A connection that starts with GET or HEAD is answered and closed; anything
/// else is passed through and the handler removes itself.
public final class HttpSniffer extends ByteToMessageDecoder {
    /**
     * 8192 bytes; a head that has shown no terminator by this size is abandoned and the connection
     * closed.
     */
    static final int MAX_HEAD = 8 * 1024;
    static final int HEAD_TIMEOUT_SECONDS = 30;
    /// Write idle time allowed for an answering connection: the idle handler
    /// fires at half of it and the second event closes the connection.
    static final int STALL_TIMEOUT_SECONDS = 30;
    /// Pipeline name of the game protocol's own read timeout, removed once a
    /// connection turns out to be HTTP.
    static final String VANILLA_TIMEOUT = "timeout";
    /**
     * Pipeline name of the idle handler; checked before adding so a pipeline never gets two.
     */
    static final String STALL_HANDLER = "hyperbench_stall";

    /**
     * The trailing space is part of the word, so "GETX" is not taken for a request.
     */
    private static final byte[] GET = "GET ".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HEAD = "HEAD ".getBytes(StandardCharsets.US_ASCII);

    /// Makes a new sniffer for each connection.
    public interface Factory {
        HttpSniffer create();
    }

    private final Supplier<BuiltPack> pack;
    private final long headTimeoutMillis;
    private final long stallTimeoutMillis;

    /**
     * Set once a full method word has been seen, and never cleared afterwards.
     */
    private boolean http;
    /**
     * Set once the connection's fate is decided (passed on, answered or abandoned); after that,
     * any further input is discarded.
     */
    private boolean done;
    private ScheduledFuture<?> headTimer;

    public HttpSniffer(Supplier<BuiltPack> pack) {
        // Both timeouts default to 30 s, that is 30000 ms.
        this(pack, TimeUnit.SECONDS.toMillis(HEAD_TIMEOUT_SECONDS), TimeUnit.SECONDS.toMillis(STALL_TIMEOUT_SECONDS));
    }

    HttpSniffer(Supplier<BuiltPack> pack, long headTimeoutMillis, long stallTimeoutMillis) {
        this.pack = pack;
        this.headTimeoutMillis = headTimeoutMillis;
        this.stallTimeoutMillis = stallTimeoutMillis;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Leftover bytes must be consumed, or the decoder would keep accumulating them after the
        // answer.
        if (done) {
            in.skipBytes(in.readableBytes());
            return;
        }
        if (!http) {
            // couldBe compares only the bytes present, so "GE" still counts as a possible GET.
            // When any input is present, G and H differ at the first byte, so at most one of the
            // two holds.
            boolean get = couldBe(in, GET);
            boolean head = couldBe(in, HEAD);
            if (!get && !head) {
                passOn(ctx, in, out);
                return;
            }
            // && binds tighter than ||. A prefix that still matches but is shorter than its word
            // (for example, 2 of 4 bytes of "GET ") waits for more input.
            if (get && in.readableBytes() < GET.length || head && in.readableBytes() < HEAD.length) {
                return;
            }
            http = true;
            becomeHttp(ctx);
        }
        // Each call rescans the head from the reader index, because nothing is consumed until the
        // terminator is found.
        int end = headEnd(in);
        if (end < 0) {
            // headEnd looks only within the first MAX_HEAD bytes, so once 8192 bytes are buffered
            // without CRLFCRLF, more input can never complete the head.
            if (in.readableBytes() >= MAX_HEAD) {
                done = true;
                cancelHeadTimer();
                in.skipBytes(in.readableBytes());
                ctx.close();
            }
            return;
        }
        // The text stops before the blank-line terminator. ISO-8859-1 maps each byte to one char,
        // so any byte decodes.
        String headText = in.toString(in.readerIndex(), end - in.readerIndex(), StandardCharsets.ISO_8859_1);
        // Any bytes after the head, such as a request body, are thrown away.
        in.skipBytes(in.readableBytes());
        done = true;
        cancelHeadTimer();
        answer(ctx, headText);
    }

    /// Once a connection turns out to be HTTP, the game protocol's read
    /// timeout is removed, a write idle handler is added, and a timer closes
    /// the connection if the request head is not complete in time.
    private void becomeHttp(ChannelHandlerContext ctx) {
        if (ctx.pipeline().get(VANILLA_TIMEOUT) != null) {
            ctx.pipeline().remove(VANILLA_TIMEOUT);
        }
        if (ctx.pipeline().get(STALL_HANDLER) == null) {
            // observeOutput=true counts progress in the outbound buffer as activity, so a slow but
            // moving download isn't idle. Writer idle time is stall/2: 30000 ms gives 15000 ms per
            // event, and two events in a row close the connection after about 30 s. Math.max keeps
            // the period positive, for example 1/2 = 0 becomes 1.
            ctx.pipeline().addFirst(STALL_HANDLER,
                new IdleStateHandler(true, 0, Math.max(1, stallTimeoutMillis / 2), 0, TimeUnit.MILLISECONDS));
        }
        // Scheduling on the channel's own executor means the timer reads done on the same thread
        // that decode writes it on.
        headTimer = ctx.executor().schedule(() -> {
            if (!done) {
                done = true;
                ctx.close();
            }
        }, headTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void cancelHeadTimer() {
        if (headTimer != null) {
            // cancel(false) only stops a timer that hasn't run yet; it doesn't interrupt one that
            // is running.
            headTimer.cancel(false);
            headTimer = null;
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Idle events are consumed only in HTTP mode; all other events go on to later handlers.
        if (http && evt instanceof IdleStateEvent idle) {
            // The first idle event is let pass; the next one closes.
            if (!idle.isFirst()) {
                ctx.close();
            }
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) {
        // Cancelling here, when the handler leaves the pipeline (after passOn or when the channel
        // is torn down), keeps a stale timer from firing later.
        cancelHeadTimer();
    }

    /// At the end of input, bytes not yet known to be HTTP are passed on
    /// unchanged.
    @Override
    protected void decodeLast(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // When a connection ends after only a partial prefix such as "GE", those bytes are
        // forwarded rather than dropped.
        if (!http && !done && in.isReadable()) {
            out.add(in.readRetainedSlice(in.readableBytes()));
            return;
        }
        // In HTTP mode, a complete head that arrives just before the close is still answered.
        decode(ctx, in, out);
    }

    private void passOn(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // done is set before the removal, so a decode call that re-enters from the removal
        // discards bytes instead of handling them again. The retained slice keeps the forwarded
        // bytes valid after the decoder's own buffer is released.
        done = true;
        out.add(in.readRetainedSlice(in.readableBytes()));
        ctx.pipeline().remove(this);
    }

    private static boolean couldBe(ByteBuf in, byte[] word) {
        // Example: with only "HE" readable and the word "HEAD ", two bytes are compared and the
        // result is true.
        int n = Math.min(in.readableBytes(), word.length);
        for (int i = 0; i < n; i++) {
            if (in.getByte(in.readerIndex() + i) != word[i]) {
                return false;
            }
        }
        return true;
    }

    private static int headEnd(ByteBuf in) {
        int start = in.readerIndex();
        int limit = start + Math.min(in.readableBytes(), MAX_HEAD);
        // i + 3 < limit keeps all four compared bytes inside the limit; the result is the index of
        // the first CR.
        for (int i = start; i + 3 < limit; i++) {
            if (in.getByte(i) == '\r' && in.getByte(i + 1) == '\n'
                    && in.getByte(i + 2) == '\r' && in.getByte(i + 3) == '\n') {
                return i;
            }
        }
        return -1;
    }

    private void answer(ChannelHandlerContext ctx, String headText) {
        int eol = headText.indexOf("\r\n");
        // A head that is only the request line has no CRLF left in it, so the whole text is used.
        // Example: "GET /pack.zip HTTP/1.1" gives the method GET and the path "/pack.zip".
        String requestLine = eol < 0 ? headText : headText.substring(0, eol);
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        // A request line with no path passes "" to match.
        String path = parts.length > 1 ? parts[1] : "";
        // A null result means no pack answers this path, which produces the 404 below.
        PackBytes.Body body = PackBytes.match(pack, path);
        if (body == null) {
            ctx.writeAndFlush(ascii("HTTP/1.1 404 Not Found\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n\r\n")).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        ByteBuf headers = ascii("HTTP/1.1 200 OK\r\n"
            + "Content-Type: application/zip\r\n"
            + "Content-Length: " + body.length() + "\r\n"
            + "Connection: close\r\n\r\n");
        // HEAD gets the same headers, including the body's Content-Length, but no body.
        if (method.equals("HEAD")) {
            ctx.writeAndFlush(headers).addListener(ChannelFutureListener.CLOSE);
        } else {
            ctx.write(headers);
            // The headers are only queued; the body's flush sends both, and the connection closes
            // once that write completes.
            ctx.writeAndFlush(body.retainedBuffer()).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Each response gets its own unpooled copy, which the write releases.
     */
    private static ByteBuf ascii(String s) {
        return Unpooled.copiedBuffer(s, StandardCharsets.US_ASCII);
    }
}
