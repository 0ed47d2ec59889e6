/*
 * Lists the configured search sources and probes each one over HTTP to show whether it responds.
 * testAllSources marks each source as testing or pro-only. Each probe runs on the IO scheduler and
 * reports one boolean back on the main thread, where the source status is set and the list
 * redrawn. The swipe-refresh indicator follows a fixed two-second timer, not the probes finishing,
 * on first load and on pull to refresh alike. Probe subscriptions are kept in a
 * CompositeDisposable that onDestroy disposes.
 */
package io.github.pritavio.magnetsearch;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.github.pritavio.magnetsearch.model.SearchSource;
import io.github.pritavio.magnetsearch.search.SearchSourceFactory;
import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.viewadapter.SearchSourceAdapter;
import io.github.pritavio.magnetsearchpro.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchSourceListActivity extends AppCompatActivity {
    private static final String LOG_TAG = SearchSourceListActivity.class.getSimpleName();
    @BindView(R.id.source_list_rv)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private List<SearchSource> sources;
    private SearchSourceAdapter adapter;
    /**
     * Holds probe subscriptions only; the refresh timer is kept separately in refreshTimer.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Disposable refreshTimer;
    private OkHttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_source_list);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.search_source);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        httpClient = HttpClient.getInstance().getClient();

        sources = SearchSourceFactory.createSearchSources(this);
        adapter = new SearchSourceAdapter(this, sources);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        mSwipeRefreshLayout.setOnRefreshListener(() -> refreshSources());

        mSwipeRefreshLayout.setRefreshing(true);
        testAllSources();
        // The indicator switched on above goes off after 2000 ms whether or not any probe has
        // answered; slow sources keep updating the list after it disappears.
        refreshTimer = Observable.just(true).delay(2000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> onInitialLoadDone(ok));
    }

    private void onInitialLoadDone(Boolean ok) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pro-only sources are never probed and go straight to NEED_PRO. The single notify after the
     * loop shows every TESTING and NEED_PRO state at once, and each probe result later triggers
     * its own notify.
     */
    protected void testAllSources() {
        for (final SearchSource s : sources) {
            if (!s.isNeedPro()) {
                s.setStatus(SearchSource.Status.TESTING);
                // onErrorReturnItem turns any probe error into false, so a failed check shows as
                // NOT_WORK instead of ending the subscription with an error.
                disposables.add(checkSource(s)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturnItem(false)
                        .subscribe(ok -> updateSourceStatus(s, ok)));
            }
            else {
                s.setStatus(SearchSource.Status.NEED_PRO);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public Observable<Boolean> checkSource(final SearchSource searchSource) {
        // The emitter is handed to the OkHttp callback, which emits one value and completes on
        // every path. subscribeOn only moves the enqueue call onto the IO scheduler; the result
        // itself arrives on OkHttp's callback thread.
        return Observable.<Boolean>create(emitter -> testConnection(searchSource, emitter)).subscribeOn(Schedulers.io());
    }

    private void testConnection(SearchSource searchSource, ObservableEmitter<Boolean> emitter) {
        Request req = HttpClient.newRequestBuilder()
                .url(searchSource.getUrl())
                .build();
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emitter.onNext(false);
                emitter.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = "";
                if (response.body() != null) {
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // A body that cannot be read counts as a failed connection: false is
                        // emitted once, and the return prevents a second value.
                        onFailure(call, e);
                        return;
                    }
                }
                Log.d(LOG_TAG, "code=" + response.code() + " content=" + body);

                // A source works only if the status is 200 and the body lacks the server-error
                // text. For example, a 200 page containing that text gives false, and a 404 gives
                // false whatever the body.
                boolean isWork = true;
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    isWork = false;
                }
                if (body.contains("内部服务器错误")) {
                    isWork = false;
                }
                emitter.onNext(isWork);
                emitter.onComplete();
            }
        });
    }

    private void updateSourceStatus(SearchSource s, Boolean ok) {
        s.setStatus(ok ? SearchSource.Status.WORK : SearchSource.Status.NOT_WORK);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (disposables != null)
            disposables.dispose();
        super.onDestroy();
    }

    private void refreshSources() {
        testAllSources();
        if (refreshTimer != null) {
            refreshTimer.dispose();
        }
        // Disposing the old timer first restarts the two seconds: a pull at 0 s followed by
        // another at 1.5 s hides the indicator at 3.5 s instead of 2 s.
        refreshTimer = Observable.just(true).delay(2000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> onRefreshDone(ok));
    }

    private void onRefreshDone(Boolean ok) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
