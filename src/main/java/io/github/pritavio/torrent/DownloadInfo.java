/*
 * Result of resolving one file: direct URL, cookie value and a success flag.
 */
package io.github.pritavio.torrent;

public class DownloadInfo {
    public String url;
    public String cookie;
    public boolean success;
}
