/*
 * Gathers plugin pack files into per-owner contributions for PackMerger. collect gives each
 * contributor a fresh collector, runs contribute with it, and wraps the collected entries,
 * accepted and rejected alike, into a Contribution under the owner's name. The collector is then
 * closed so that later adds fail. The text, map and block model adds all end in add(String,
 * byte[]), which checks the path through PackPaths and the size limits and counts the accepted
 * files and bytes.
 */
package dev.zenlenix.bench.pack;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.PackContributor;
import dev.zenlenix.bench.api.PackFiles;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The {@link PackFiles} the plugins' contributions go into, with limits on the number and size of
 * the files. A file with a bad path or content only loses that file: all the other files stay.
 * <p>
 * Files are copied: a plugin may hold on to the array it hands in.
 * <p>
 * Files can only be added while {@link #collect}'s callback runs (after that the call fails).
 */
public final class PackCollector implements PackFiles {

    /** Most accepted files per contribution. */
    private static final int MAX_FILES = 20_000;

    /** Most accepted bytes per contribution. */
    private static final long MAX_BYTES = 64L << 20;

    /** Largest single file. */
    private static final int MAX_FILE_BYTES = 8 << 20;

    /** Most rejected files kept per contribution. */
    private static final int MAX_BAD_FILES = 20_000;

    /**
     * Entries in the order they were added; accepted ones hold copied bytes, rejected ones an
     * empty array, the caller's own array, or null.
     */
    private final List<Map.Entry<String, byte[]>> files = new ArrayList<>();

    /**
     * Both count accepted files only; the number of rejected entries is files.size() - good.
     */
    private long total;
    private int good;
    private boolean closed;

    private PackCollector() {}

    /**
     * Collects one contribution per plugin. A failing {@code contribute} loses its files, but not
     * the build; {@code warn} reports the losses.
     */
    public static List<PackMerger.Contribution> collect(Map<String, PackContributor> contributors,
            Consumer<String> warn) {
        List<PackMerger.Contribution> out = new ArrayList<>();
        contributors.forEach((owner, contributor) -> {
            PackCollector files = new PackCollector();
            try {
                contributor.contribute(files);
                // The list itself is handed over, and closing the collector keeps it from growing
                // afterwards.
                out.add(new PackMerger.Contribution(owner, files.files));
            } catch (Throwable e) {
                warn.accept("Pack files of " + owner + " were left out: "
                        + owner + " failed to give them (" + PackBuilds.oneLine(e) + ").");
                // An empty contribution keeps the owner in the result even when its contribute
                // failed.
                out.add(new PackMerger.Contribution(owner, List.of()));
            } finally {
                files.closed = true;
            }
        });
        return out;
    }

    @Override
    public boolean add(String path, byte[] content) {
        if (closed) {
            throw new IllegalStateException("files can only be added while contribute runs");
        }
        boolean ok = PackPaths.problem(path) == null
                && content != null && content.length <= MAX_FILE_BYTES;
        // A valid file that is past the budget is neither kept nor recorded, and add returns false
        // for it.
        boolean keep = ok && good < MAX_FILES && total + content.length <= MAX_BYTES;
        // A rejected file keeps an empty body, or its own array when it was too big
        byte[] kept = content == null ? null
                : ok ? content.clone() : content.length > MAX_FILE_BYTES ? content : new byte[0];
        // rejected files are kept too, on a bounded budget of their own
        if (keep || !ok && files.size() - good < MAX_BAD_FILES) {
            files.add(new AbstractMap.SimpleImmutableEntry<>(path, kept));
            // Rejected entries add nothing to total or good.
            total += ok ? content.length : 0;
            good += ok ? 1 : 0;
        }
        return keep;
    }

    @Override
    public boolean add(String path, String text) {
        // Text is stored as UTF-8; null text becomes null content and is therefore rejected.
        return add(path, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void addAll(Map<String, byte[]> map) {
        // in sorted order, so the limits always leave out the same files
        new TreeMap<>(map).forEach(this::add);
    }

    @Override
    public void add(BlockModel model) {
        addAll(model.files());
    }

}
