package io.github.pritavio.torrent;

public class TorrentFile {
    public String torrentHash;
    public int index;
    public String name;
    public long size;
    public String sizeText;

    /**
     * Integer division truncates, so 1536 bytes gives "1KB"; sizes past 1024 GB stay in GB.
     */
    public String formatSize() {
        return size < 1024 ? size + "B" : size / 1024 < 1024 ? size / 1024  + "KB":
                size / 1024 / 1024 < 1024 ? size / 1024 / 1024 + "MB":
                        size / 1024 / 1024 / 1024 + "GB";
    }
}
