package dev.zenlenix.bench.api;

/**
 * Writes files into the shared resource pack through {@link HyperBenchApi#registerPack}.
 */
@FunctionalInterface
public interface PackContributor {

    /**
     * Writes this plugin's files through {@code files}.
     */
    void contribute(PackFiles files) throws Exception;
}
