/*
 * Plays one local video file on this view's own drawing surface. The setters only store the path,
 * seek position and listeners; when the surface is created, a new MediaPlayer is built with the
 * stored listeners, attached to the surface, loaded from the file and prepared synchronously. So
 * the path and listeners must be set before the surface appears to take effect. Playback calls act
 * only once a player exists, and they log IllegalStateException instead of throwing it.
 */
package jp.co.obnonix.Geten.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;

import jp.co.obnonix.Geten.com.LogUtiles;

public class GetenVideoView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String LOG_TAG = GetenVideoView.class.getSimpleName();

    private String videoPath;

    private MediaPlayer mediaPlayer;
    // Applied to the player when start() is called
    private int seekToPosition;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;


    public GetenVideoView(Context context)
    {
        super(context);

        LogUtiles.d(LOG_TAG, "construct");

        getHolder().addCallback(this);
    }


    /**
     * Any earlier player is stopped and released before being replaced. The listeners are read
     * only here, so setting them later does not reach the current player.
     */
    private void createMediaPlayer() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtiles.e(LOG_TAG, "Error! what = " + what + ", extra = " + extra);
                // Returning false reports the error as unhandled, so MediaPlayer also calls the
                // completion listener.
                return false;
            }
        });
    }


    public void setVideoPath(String videoPath) throws Exception{
        LogUtiles.i(LOG_TAG, "setVideoPath(videoPath:" + videoPath + ")");

        this.videoPath = videoPath;
    }

    public int getCurrentPosition() {
        LogUtiles.d(LOG_TAG, "getCurrentPosition");

        // Stays -1 when no player exists yet or when the player rejects the query in its current
        // state.
        int position = -1;
        if (mediaPlayer != null) {
            try {
                position = mediaPlayer.getCurrentPosition();

                LogUtiles.d(LOG_TAG, "  resturn " + position);
            } catch (IllegalStateException e) {
                LogUtiles.w(LOG_TAG, "video error", e);
            }
        }

        return position;
    }

    public void seekTo(int position) {
        LogUtiles.i(LOG_TAG, "seekTo(position:" + position + ")");

        // The position is only stored and applied by the next start(), in milliseconds. For
        // example, seekTo(5000) followed by start() plays from 5 s.
        seekToPosition = position;
    }

    public void pause() {
        LogUtiles.i(LOG_TAG, "pause");

        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                LogUtiles.w(LOG_TAG, "video error", e);
            }
        }
    }

    public void setOnCompletionListener(
            MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(
            MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void start() {
        LogUtiles.i(LOG_TAG, "start");

        if (mediaPlayer != null) {
            try {
                // Every start seeks first, so a start after pause() resumes from the stored
                // position, which is 0 unless seekTo was called.
                mediaPlayer.seekTo(seekToPosition);
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                LogUtiles.w(LOG_TAG, "video error", e);
            }
        }
    }

    public void destroy() {
        LogUtiles.i(LOG_TAG, "destroy");

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        LogUtiles.d(LOG_TAG, "surfaceCreated");

        createMediaPlayer();

        mediaPlayer.setDisplay(holder);
        try {
            FileInputStream fis = new FileInputStream(videoPath);
            try {
                // The stream is closed in finally once the descriptor has been handed over,
                // whether or not setting the data source succeeded.
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // Blocks until the file is ready. Any failure, including a null path, is only logged,
            // and the player stays unprepared.
            mediaPlayer.prepare();
        } catch (Exception e) {
            LogUtiles.w(LOG_TAG, "video error", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The player is kept alive here; only destroy() releases it.
        LogUtiles.d(LOG_TAG, "surfaceDestroyed");

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        LogUtiles.d(LOG_TAG, "surfaceChanged");

    }
}
