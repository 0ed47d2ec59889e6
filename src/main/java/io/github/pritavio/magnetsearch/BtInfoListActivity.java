/*
 * Shows the files of one torrent, identified by the hash extra, and resolves a download link and
 * cookie for each file in the background. onCreate fetches the file list and binds it to a
 * multi-type adapter. It then starts one task per file that tries three lookup sources in turn and
 * stores the result in fileInfoMap, a concurrent map shared between those tasks and the UI thread.
 * After each store the list is refreshed, and the row delegate reads the map to show a spinner, a
 * normal title or a dimmed title. Tapping a resolved file opens a bottom sheet whose actions pass
 * the URL and cookie to the system download manager, the in-app video player, or an external
 * player or download app.
 */
package io.github.pritavio.magnetsearch;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import io.github.pritavio.list.adapter.ItemBinding;
import io.github.pritavio.list.adapter.ItemDelegate;
import io.github.pritavio.list.adapter.MultiTypeAdapter;
import io.github.pritavio.magnetsearch.utils.TaskExecutor;
import io.github.pritavio.magnetsearch.model.QQAdModel;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.torrent.DownloadInfo;
import io.github.pritavio.torrent.TorrentApi;
import io.github.pritavio.torrent.TorrentFile;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

public class BtInfoListActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    Toolbar toolbar;
    /**
     * Torrent hash taken from the launching intent; onCreate finishes when it is absent.
     */
    String hash;
    TorrentApi repository;
    List<TorrentFile> files;
    /**
     * Written by background tasks and read on the UI thread. A missing key means the file is still
     * being checked, and a value with success false means every source failed.
     */
    Map<TorrentFile, DownloadInfo> fileInfoMap;
    MultiTypeAdapter adapter;
    FileItemDelegate itemDelegate;

    /**
     * Row type for a banner; the inflated container receives the model's banner view when bound.
     */
    class AdDelegate extends ItemDelegate<QQAdModel> {
        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
            return wrapView(LayoutInflater.from(context).inflate(R.layout.ad_container, parent, false));
        }

        @Override
        public void bindViewHolder(Context context, RecyclerView.ViewHolder holder, QQAdModel item, int position) {
            ((LinearLayout)holder.itemView).addView(item.getBannerView());
        }
    }

    class FileItemDelegate extends ItemDelegate<TorrentFile> {
        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
            return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.btinfo_list_item, parent, false));
        }

        @Override
        public void bindViewHolder(Context context, RecyclerView.ViewHolder holder, final TorrentFile file, int position) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.titleView.setText(file.name);
            fileViewHolder.sizeView.setText(file.formatSize());
            fileViewHolder.progressBar.setVisibility(View.VISIBLE);

            // Three states: no entry keeps the spinner with the primary color, a successful entry
            // hides the spinner and keeps the primary color, and a failed entry hides it and uses
            // the secondary color.
            DownloadInfo downloadInfo = fileInfoMap.get(file);
            if (downloadInfo != null) {
                fileViewHolder.progressBar.setVisibility(View.GONE);
                if (downloadInfo.success) {
                    fileViewHolder.titleView.setTextColor(getResources().getColor(R.color.textPrimary));
                } else {
                    fileViewHolder.titleView.setTextColor(getResources().getColor(R.color.textSecond));
                }
            } else {
                fileViewHolder.titleView.setTextColor(getResources().getColor(R.color.textPrimary));
                fileViewHolder.progressBar.setVisibility(View.VISIBLE);
            }

            // A new listener is set on every bind, so a recycled row reports the file it currently
            // shows.
            fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(file);
                }
            });
        }

        /**
         * Holds the title, size and progress views, looked up once per inflated row.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView sizeView;
            ProgressBar progressBar;

            public FileViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                sizeView = (TextView) itemView.findViewById(R.id.size);
                progressBar = (ProgressBar) itemView.findViewById(R.id.checkProgress);
            }
        }

    }


    /**
     * Package and activity pair used to launch an external app through an explicit component.
     */
    private static class PlayerComponent {
        final String packageName;
        final String activityName;

        PlayerComponent(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * Candidates in preference order; the first installed and enabled package wins.
     */
    private static final PlayerComponent[] mxPlayerCandidates = new PlayerComponent[]{
            new PlayerComponent("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen"),
            new PlayerComponent("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen")
    };

    private static final PlayerComponent[] admCandidates = new PlayerComponent[] {
            new PlayerComponent("com.dv.adm.pay", "com.dv.adm.pay.AEditor"),
            new PlayerComponent("com.dv.adm", "com.dv.adm.AEditor")
    };

    private static final String TAG = "BtInfoListActivity";

    /**
     * Returns the first enabled candidate, or null when none is installed or all are disabled. A
     * missing package raises NameNotFoundException, which is logged before moving to the next
     * candidate.
     */
    private PlayerComponent findMxPlayer() {
        for (PlayerComponent p: mxPlayerCandidates) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(p.packageName, 0);
                if (ai.enabled)
                    return p;
                else
                    Log.v(TAG, "MX Player package `" + p.packageName + "` is disabled.");
            } catch (PackageManager.NameNotFoundException ex) {
                Log.v(TAG, "MX Player package `" + p.packageName + "` does not exist.");
            }
        }
        return null;
    }
    /**
     * Same lookup as findMxPlayer over the download-app candidates; null means none is usable.
     */
    private PlayerComponent findAdm() {
        for (PlayerComponent p: admCandidates) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(p.packageName, 0);
                if (ai.enabled)
                    return p;
                else
                    Log.v(TAG, "MX Player package `" + p.packageName + "` is disabled.");
            } catch (PackageManager.NameNotFoundException ex) {
                Log.v(TAG, "MX Player package `" + p.packageName + "` does not exist.");
            }
        }
        return null;
    }


    public void onItemClick(final TorrentFile file) {
        final DownloadInfo downloadInfo = fileInfoMap.get(file);
        // Gate for every action. Rows still being checked only show a notice, failed rows report
        // an invalid resource, and only successful rows reach showActions, so the action methods
        // can read url and cookie without a null check.
        if (downloadInfo == null) {
            Toast.makeText(this, "正在检查中...", Toast.LENGTH_SHORT).show();
            return;
        } else if (!downloadInfo.success) {
            Toast.makeText(this, "资源已失效", Toast.LENGTH_LONG).show();
        } else {
            showActions(file);
        }
    }

    /**
     * Builds the action sheet from the btactions menu and routes each choice, by item id, to the
     * matching action method.
     */
    public void showActions(final TorrentFile file) {
        final DownloadInfo downloadInfo = fileInfoMap.get(file);
        final BottomSheet bottomSheet = new BottomSheet.Builder(this)
                .title("操作")
                .sheet(R.menu.btactions)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.action_mxplayer:
                                openInMxPlayer(file);
                                break;
                            case R.id.action_adm_download:
                                openInAdm(file);
                                break;
                            case R.id.action_download:
                                downloadFile(file);
                                break;
                            case R.id.action_play:
                                playFile(file);
                                break;
                        }
                    }
                })
                .build();
        // An uninstalled app keeps its entry but gets an install-needed label. Choosing that entry
        // still calls the open method, which then sends the user to the store listing.
        if (findMxPlayer() == null) {
            MenuItem mxplayerMenuItem = bottomSheet.getMenu().findItem(R.id.action_mxplayer);
            mxplayerMenuItem.setTitle("MXPlayer播放（需安装）");
        }
        if (findAdm() == null) {
            MenuItem admMenuItem = bottomSheet.getMenu().findItem(R.id.action_adm_download);
            admMenuItem.setTitle("ADM下载（需安装）");
        }

        // Built-in play and download are only offered in the pro flavor
        if (!"google_play_pro".equals("google_play_pro")) {
            bottomSheet.getMenu().removeItem(R.id.action_play);
            bottomSheet.getMenu().removeItem(R.id.action_download);
        }

        bottomSheet.show();
    }

    /**
     * Enqueues the resolved URL with the system DownloadManager, titled with the file name and
     * carrying the cookie as a request header.
     */
    public void downloadFile(TorrentFile file) {
        DownloadInfo downloadInfo = fileInfoMap.get(file);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadInfo.url));
        request.addRequestHeader("Cookie", downloadInfo.cookie);
        request.setTitle(file.name);

        manager.enqueue(request);
        Toast.makeText(this, "开始下载", Toast.LENGTH_LONG).show();
    }

    /**
     * Passes url, cookie and title as extras to the in-app player activity.
     */
    public void playFile(TorrentFile file) {
        DownloadInfo downloadInfo = fileInfoMap.get(file);
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("url", downloadInfo.url);
        intent.putExtra("cookie", downloadInfo.cookie);
        intent.putExtra("title", file.name);
        startActivity(intent);
    }

    public void openInMxPlayer(TorrentFile file) {
        DownloadInfo downloadInfo = fileInfoMap.get(file);
        PlayerComponent player = findMxPlayer();
        // With no usable player, the store listing for the free package opens instead and nothing
        // is played.
        if (player == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Explicit component, so the chosen package handles the link directly.
        intent.setClassName(player.packageName, player.activityName);
        intent.setData(Uri.parse(downloadInfo.url));
        // Headers go as a flat name/value array, here a single pair: {"Cookie", cookie}.
        intent.putExtra("headers", new String[] {"Cookie", downloadInfo.cookie});
        intent.putExtra("title", file.name);
        startActivity(intent);
    }

    /**
     * Unlike openInMxPlayer, this intent sets no action and relies on the explicit component; the
     * cookie goes under the Cookies extra.
     */
    public void openInAdm(TorrentFile file) {
        DownloadInfo downloadInfo = fileInfoMap.get(file);
        PlayerComponent player = findAdm();
        if (player == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.dv.adm"));
            startActivity(intent);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(player.packageName, player.activityName);
        intent.setData(Uri.parse(downloadInfo.url));
        intent.putExtra("Cookies", downloadInfo.cookie);
        intent.putExtra("title", file.name);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_info_list);
        setTitle("文件列表");


        hash = getIntent().getStringExtra("hash");
        if (hash == null) {
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The file list is loaded synchronously before any row exists, so every background task
        // below already has its file.
        repository = new TorrentApi();
        files = repository.getFileList(hash);

        adapter = new MultiTypeAdapter(this);
        itemDelegate = new FileItemDelegate();
        // When this branch runs, the ad binding is added before the files so it shows as the first
        // row.
        if (!"google_play_pro".equals("google_play_pro")) {
            ItemBinding<QQAdModel> binding = new ItemBinding<>(new AdDelegate(), new QQAdModel(this, true));
            adapter.getItems().add(binding);
        } else {
            Log.d(TAG, "Pro 不显示广告");
        }

        // Appends the files to the adapter's items, each paired with the single shared file
        // delegate.
        ItemBinding.bindAll(adapter.getItems(), files, itemDelegate);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Created before the tasks start so each task can write into it.
        fileInfoMap = new ConcurrentHashMap<>();
        // Resolve each file's download info in the background, trying each source until one succeeds
        final WeakReference<BtInfoListActivity> ref = new WeakReference<>(this);
        // One task per file; results may arrive in any order, and each result triggers its own
        // refresh.
        for (final TorrentFile file: files) {
            TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Fallback chain: if the first source fails, getDownloadInfoJx2 is tried, then
                // getDownloadInfoJx. A file that fails the first two sources but passes the third
                // stores the third result. Failing all three stores the last failed result, which
                // the row shows dimmed.
                DownloadInfo downloadInfo = repository.getDownloadInfo(file);
                if (!downloadInfo.success) {
                    downloadInfo = repository.getDownloadInfoJx2(file);
                }

                if (!downloadInfo.success) {
                    downloadInfo = repository.getDownloadInfoJx(file);
                }

                // Stored even on failure, so the row leaves the checking state and stops showing
                // the spinner.
                fileInfoMap.put(file, downloadInfo);
                Log.d(TAG, "async");
                // The UI is touched only while the activity is still referenced and onDestroy has
                // not run. Otherwise the result stays in the map and a note is printed.
                if (ref.get() != null && !ref.get().destroyed) {
                    ref.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebinds every row, so each delegate rereads fileInfoMap.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    System.out.println("BtInfoListActivity 被释放了");
                }

            }
        });
        }


    }

    /**
     * Set in onDestroy and read by the background tasks to skip UI updates after teardown.
     */
    boolean destroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BtInfoListActivtiy onDestroy");
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and the event is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
