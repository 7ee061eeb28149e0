package io.github.obleno.smbrecomp;

/** Progress of a game import. */
final class StfsImporter {
    interface Progress {
        void onProgress(long done, long total, String name);
    }
}
