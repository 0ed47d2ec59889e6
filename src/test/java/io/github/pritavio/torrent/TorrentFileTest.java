/*
 * Checks TorrentFile.formatSize, which divides by 1024 with truncation to the largest unit up to
 * GB and shows no decimals, so 1536 bytes gives 1KB and 2048 GB stays in GB.
 */
package io.github.pritavio.torrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TorrentFileTest {

    private static String format(long size) {
        TorrentFile file = new TorrentFile();
        file.size = size;
        return file.formatSize();
    }

    @Test
    public void formatSizeTruncatesToTheLargestUnitUpToGb() {
        assertEquals("0B", format(0));
        assertEquals("1023B", format(1023));
        assertEquals("1KB", format(1024));
        assertEquals("1KB", format(1536));
        assertEquals("1023KB", format(1048575));
        assertEquals("1MB", format(1048576));
        assertEquals("3GB", format(3L << 30));
        assertEquals("2048GB", format(2048L << 30));
    }
}
