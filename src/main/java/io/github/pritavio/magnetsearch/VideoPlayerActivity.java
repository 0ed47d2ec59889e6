/*
 * Shows a video screen for a stream URL passed in the intent, sending the given cookie as a
 * request header. Playback starts at once in onCreate with standard MediaController controls.
 */
package io.github.pritavio.magnetsearch;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import io.github.pritavio.magnetsearchpro.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the "url" extra, sending the "cookie" extra as the Cookie header, titled with "title".
 */
public class VideoPlayerActivity extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setTitle(getIntent().getStringExtra("title"));

        Map<String, String> headers = new HashMap<>();
        // A missing "cookie" extra puts a null value under the Cookie key.
        headers.put("Cookie", getIntent().getStringExtra("cookie"));
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The two-argument setVideoURI sends these headers with the media request.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        videoView.start();
    }
}
