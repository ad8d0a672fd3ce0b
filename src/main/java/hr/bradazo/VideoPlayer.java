/*
 * Attaches a MediaController to the layout's VideoView, points the view at the path from the
 * intent and starts playback in onCreate.
 */
package hr.bradazo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file at the "path" extra, with playback controls.
 */
public class VideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = findViewById(R.id.videoPlayerView);
        // The controller gives the view play, pause and seek controls that show on touch.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        // Calling start before the file is prepared is allowed, and playback begins once
        // preparation finishes.
        videoView.start();
    }
}
