/*
 * Turns a torrent info-hash into its file list, and each file into a direct download URL plus
 * cookie, by querying one remote HTTP service with a fixed desktop-browser User-Agent. getFileList
 * builds the TorrentFile objects that the three resolver methods then take. The resolvers differ
 * only in endpoint and response format: comma-separated text, plain JSON, or JSON after a text
 * prefix. Both caches are static, so all instances share them, and all three resolvers share one
 * cache, so whichever resolves a file first decides what the others return for it. Every request
 * uses blocking execute(), so calls must stay off Android's main thread.
 */
package io.github.pritavio.torrent;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentApi {
    private static final String TAG = "TorrentApi";

    OkHttpClient client = new OkHttpClient();
    /**
     * Keyed by hash; holds the very list returned to callers, so a caller that mutates it changes
     * later cached results.
     */
    static Map<String, List<TorrentFile>> fileListCache = new HashMap<>();
    /**
     * TorrentFile shows no equals or hashCode, so a lookup hits only for the same instance, such
     * as one taken from a cached file list.
     */
    static Map<TorrentFile, DownloadInfo> downloadInfoCache = new HashMap<>();

    /**
     * Never returns null: a network error, a non-200 status, a body containing "error", or fewer
     * than two comma fields all give success false. Any 200 response is cached, failures included,
     * so a later call for that file returns the stored failure without asking again.
     */
    public DownloadInfo getDownloadInfo(TorrentFile file) {
        if (downloadInfoCache.get(file) != null) {
            Log.d(TAG, "返回缓存的download info");
            return downloadInfoCache.get(file);
        }
        String url = "http://q.tiangoutv.com/jx8.php?hash="  + file.torrentHash + "&index=" + file.index + "&type=hash";
        Request request = new Request.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36").url(url).build();
        DownloadInfo result = new DownloadInfo();
        result.success = false;
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the status check, so error bodies get logged too.
            String content = response.body().string();
            Log.d(TAG, content);
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // The check is case-insensitive and looks anywhere in the body, so "error" inside
                // a URL also rejects the response.
                if (!content.toLowerCase().contains("error")) {
                    String[] array = content.split(",");
                    if (array.length > 1) {
                        // the first field holds the URL after a 4-character prefix
                        result.url = array[0].substring(4);
                        result.url = result.url.replace("player.mp4", file.name);
                        Log.d(TAG, "download url " + result.url);
                        // Every "cookie" substring is replaced, so "cookie=v" becomes " FTN5K=v",
                        // the same shape the JSON resolvers build.
                        result.cookie = array[1].replace("cookie", " FTN5K");
                        result.success = true;
                    } else {
                        result.success = false;
                    }
                } else {
                    result.success = false;
                }
                downloadInfoCache.put(file, result);
            }
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty list rather than null on failure. Only a fully parsed 200 response is
     * cached, even an empty btinfo array, so failures are retried on the next call.
     */
    public List<TorrentFile> getFileList(String torrentHash) {
        if (fileListCache.get(torrentHash) != null) {
            Log.d(TAG, "返回缓存");
            return fileListCache.get(torrentHash);
        }
        String url = "http://q.tiangoutv.com/getinfo.php?hash=" + torrentHash;
        Request request = new Request.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36").url(url).build();
        List<TorrentFile> result = new ArrayList<>();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String content = response.body().string();
                JSONObject json = new JSONObject(content);
                JSONArray array = json.getJSONArray("btinfo");
                for (int i = 0; i < array.length(); ++i) {
                    TorrentFile file = new TorrentFile();
                    JSONObject item = array.getJSONObject(i);
                    file.torrentHash = torrentHash;
                    // optInt yields 0 when index is missing.
                    file.index = item.optInt("index");
                    file.name = item.optString("name");
                    // size must be a decimal integer string; sizeText keeps the raw text
                    // unchanged.
                    file.size = Long.parseLong(item.optString("size"));
                    file.sizeText = item.optString("size");

                    result.add(file);
                }

                fileListCache.put(torrentHash, result);
            } else {
                // Nothing is cached on this path, so the next call for this hash retries.
                Log.e(TAG, "response " + response.body().string());
            }
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public DownloadInfo getDownloadInfoJx2(TorrentFile file) {
        if (downloadInfoCache.get(file) != null) {
            Log.d(TAG, "返回缓存的download info");
            return downloadInfoCache.get(file);
        }

        String url = "http://q.tiangoutv.com/jx2.php?hash="  + file.torrentHash + "&index=" + file.index + "&type=hash";
        Request request = new Request.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36").url(url).build();
        DownloadInfo result = new DownloadInfo();
        result.success = false;
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String content = response.body().string();
                Log.d(TAG, content);
                JSONObject json = new JSONObject(content);
                // optInt yields 0 when code is missing or not numeric, which counts as failure.
                if (json.optInt("code") > 0) {
                    JSONArray array = json.getJSONArray("data");
                    if (array.length() > 0) {
                        json = array.optJSONObject(0);
                        result.url = json.optString("url");
                        result.url = result.url.replace("player.mp4", file.name);
                        result.cookie = " FTN5K=" + json.optString("cookie");
                        result.success = true;
                    } else {
                        result.success = false;
                    }
                } else {
                    result.success = false;
                }
                response.body().close();
                // Failed 200 responses are cached as well; non-200 and exceptions are not.
                downloadInfoCache.put(file, result);
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as getDownloadInfoJx2, but it tolerates text before the JSON object.
     */
    public DownloadInfo getDownloadInfoJx(TorrentFile file) {
        if (downloadInfoCache.get(file) != null) {
            Log.d(TAG, "返回缓存的download info");
            return downloadInfoCache.get(file);
        }

        String url = "http://q.tiangoutv.com/jx.php?hash="  + file.torrentHash + "&index=" + file.index + "&type=hash";
        Request request = new Request.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36").url(url).build();
        DownloadInfo result = new DownloadInfo();
        result.success = false;
        try {
            Response response = client.newCall(request).execute();
            String data = response.body().string();
            Log.d(TAG, data);
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // With no "{", indexOf returns -1 and Math.max keeps the whole body, which then
                // usually fails to parse, leaving success false and nothing cached. For "r={...}",
                // parsing starts at the brace.
                int pos = data.indexOf("{");
                String content = data.substring(Math.max(pos, 0));
                Log.d(TAG, content);
                JSONObject json = new JSONObject(content);
                if (json.optInt("code") > 0) {
                    JSONArray array = json.getJSONArray("data");
                    if (array.length() > 0) {
                        json = array.optJSONObject(0);
                        result.url = json.optString("url");
                        result.url = result.url.replace("player.mp4", file.name);
                        result.cookie = " FTN5K=" + json.optString("cookie");
                        result.success = true;
                    } else {
                        result.success = false;
                    }
                } else {
                    result.success = false;
                }
                response.body().close();
                // Cached only after a 200 response has been parsed, whether or not it succeeded.
                downloadInfoCache.put(file, result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
