package dev.zenlenix.bench.api;

import java.util.Map;

/** File writer inside a {@link PackContributor}. */
public interface PackFiles {

    /** Adds a file. */
    boolean add(String path, byte[] bytes);

    /** Adds a text file. */
    boolean add(String path, String text);

    /** Adds files by pack path. */
    void addAll(Map<String, byte[]> files);

    /** Adds the files of {@code bm}. */
    void add(BlockModel bm);
}
