/*
 * Plays one audio Uri on a chosen stream a set number of times, with an optional pause between
 * passes and an optional stepwise volume ramp, and reports start and end to a listener. play()
 * prepares a MediaPlayer asynchronously. onPrepared() starts each pass and arms a timed stop.
 * onCompletion() then either schedules the next pass or, once the repeat count runs out, releases
 * the player, restores the volume and notifies the listener. One static handler, shared by every
 * instance, delivers the delayed stop, continue and volume-step messages, each carrying the player
 * it targets.
 */
package com.briravex.utilities;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

public class EnhancedMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Pass length in ms used for the stop timer when MediaPlayer.getDuration() reports a negative
	 * value, as it does when no length is known.
	 */
	private static final long DEFAULT_PLAYBACK_DURATION = 15000L;
	
	/**
	 * onMediaPlaybackStarting is asked before every pass, repeats included, and returning false
	 * ends playback through the completion path; onMediaPlaybackEnded runs after the player is
	 * released.
	 */
	public static interface OnMediaPlayerEvent {
		public boolean onMediaPlaybackStarting ();
		public void onMediaPlaybackEnded ();
	}
	
	private static class EnhancedMediaPlayerHandler extends EnhancedHandler {
		private static final int STOP_PLAYBACK = 1;
		private static final int CONTINUE_PLAYBACK = 2;
		private static final int INCREASE_VOLUME = 3;
		
		private static final long INTERVAL_BEFORE_STOP_PLAYBACK = 0L;
		
		public EnhancedMediaPlayerHandler() {
			super(new int[] {STOP_PLAYBACK, CONTINUE_PLAYBACK, INCREASE_VOLUME}, true);
		}

		@Override
		protected void onHandleMessage(Message message, Object lock) {
    		EnhancedMediaPlayer enhancedMediaPlayer = (EnhancedMediaPlayer) message.obj;
    		switch (message.what) {
    		case STOP_PLAYBACK:
    			LogUtilities.show(this, "Max playback time is transcurrered. Trying to stop playback");
    			// A null player tells onCompletion that the timer fired rather than MediaPlayer,
    			// so it can force a stop if audio is still running.
    			enhancedMediaPlayer.onCompletion(null);
    			break;
    			
    		case CONTINUE_PLAYBACK:
    			LogUtilities.show(this, "Pause time is passed: Now is time to continue with playback");
    			enhancedMediaPlayer.onPrepared(enhancedMediaPlayer.iMediaPlayer);
    			break;
    			
    		case INCREASE_VOLUME:
    			LogUtilities.show(this, "Increasing media player volume");
    			enhancedMediaPlayer.onIncreaseVolumeRequested();
    			break;
    		}
    	}
		
		/**
		 * Arms the stop timer for one pass: a 3200 ms clip schedules STOP_PLAYBACK after 3200 ms,
		 * and a source of unknown length after 15000 ms.
		 */
		public void started(EnhancedMediaPlayer enhancedMediaPlayer, MediaPlayer mediaPlayer) {
			long duration = mediaPlayer.getDuration();
			if (duration < 0) duration = DEFAULT_PLAYBACK_DURATION;
			duration += INTERVAL_BEFORE_STOP_PLAYBACK;  // For extra delay, if neccesary
			LogUtilities.show(this, String.format("Handling automatic playback stop in %d ms from %s", duration, DateTimeUtilities.getNowString()));
			sendMessageDelayed(obtainMessage(STOP_PLAYBACK, enhancedMediaPlayer), duration);
		}
		
		public void continuePlayback(EnhancedMediaPlayer enhancedMediaPlayer, long pause) {
			if (pause <= 0L) enhancedMediaPlayer.onPrepared(enhancedMediaPlayer.iMediaPlayer);
			else {
				LogUtilities.show(this, String.format("Handling automatic playback start in %d ms from %s", pause, DateTimeUtilities.getNowString()));
				sendMessageDelayed(obtainMessage(CONTINUE_PLAYBACK, enhancedMediaPlayer), pause);
			}
		}
		
		public void increaseVolume(EnhancedMediaPlayer enhancedMediaPlayer, long interval) {
			sendMessageDelayed(obtainMessage(INCREASE_VOLUME, enhancedMediaPlayer), interval);
		}
		
		public void stopIncreasingVolume(EnhancedMediaPlayer enhancedMediaPlayer) {
			removeMessages(INCREASE_VOLUME, enhancedMediaPlayer);
		}
		
		/**
		 * Runs at the top of every completion, so a timer left by the finished pass cannot fire
		 * into the next pass or after release.
		 */
		public void stopped(EnhancedMediaPlayer enhancedMediaPlayer) {
			removeMessages(new int[] {STOP_PLAYBACK, CONTINUE_PLAYBACK}, enhancedMediaPlayer);
		}
	}
	
	private static EnhancedMediaPlayerHandler iHandler = null;
	private MediaPlayer iMediaPlayer = null;
	private final Context iContext;
	
	private int iRepeats;
	private long iPauseBetweenRepeats;
	/**
	 * iInitialVolume of -1 means the volume ramp is off; otherwise it holds the stream volume
	 * restored when playback ends.
	 */
	private int iPlaybackStream, iMaxVolume, iInitialVolume;
	private boolean iIncreaseVolumeStarted;
	private long iIncreaseVolumeTime;
	
	private OnMediaPlayerEvent iListener;
	
	public EnhancedMediaPlayer(Context context) { this(context, null); }
	
	public EnhancedMediaPlayer(Context context, OnMediaPlayerEvent listener) {
		if (iHandler == null) iHandler = new EnhancedMediaPlayerHandler();
		iContext = context;
		iListener = listener;
	}
	
	private Context getContext() { return iContext; }
	
	/**
	 * Raises the volume one step and schedules the next after increaseVolumeTime divided by the
	 * capped maximum. With 10000 ms and a maximum of 5, a step comes every 2000 ms from 0 up to 5.
	 * The chain ends at the maximum, on a failed set, or once the player is gone.
	 */
	private void onIncreaseVolumeRequested() {
		if (iMediaPlayer != null) {
			int volume = VolumeUtilities.getVolume(getContext(), iPlaybackStream);
			if (iInitialVolume >= 0 && volume < iMaxVolume) { 
				volume++;
				if (VolumeUtilities.setVolume(getContext(), iPlaybackStream, volume)) {
					LogUtilities.show(this, String.format("Current volume increated up to %d", VolumeUtilities.getVolume(getContext(), iPlaybackStream)));
					iHandler.increaseVolume(this, (int) (iIncreaseVolumeTime / ((float) iMaxVolume)));
				}
			}
		}
	}
	
	/**
	 * The finally block clears the player, restores the volume and notifies the listener even if
	 * release throws, so isPlaying() turns false and play() can run again.
	 */
	private void onFullCompletion(MediaPlayer mediaPlayer) {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media playback completed");
				iHandler.stopIncreasingVolume(this);
				iMediaPlayer.release();
			} catch (Exception e) { LogUtilities.show(this, e); }
			finally {
				iMediaPlayer = null;
				if (iInitialVolume >= 0) VolumeUtilities.setVolume(getContext(), iPlaybackStream, iInitialVolume);
				if (iListener != null) iListener.onMediaPlaybackEnded();
			}
		}
	}
	
	private void onPartialCompletion(MediaPlayer mediaPlayer) {
		if (iMediaPlayer != null) {
			try {
				if (iMediaPlayer.isPlaying()) iMediaPlayer.pause();
			} catch (Exception e) { LogUtilities.show(this, e); }
			finally { iHandler.continuePlayback(this, iPauseBetweenRepeats); }
		}
	}
	
	/**
	 * Repeats 3 leaves 2 and 1 after the first completions (another pass each) and 0 after the
	 * third (the end), so three passes play. A stored 0 still plays once, since the first
	 * completion reaches -1.
	 */
	public synchronized void onCompletion(MediaPlayer mediaPlayer) {
		LogUtilities.show(this, "onCompletion");
		iHandler.stopped(this);
		if (--iRepeats <= 0) {
			// The timer fired while audio still plays: stop() zeroes the count and re-enters here
			// with the real player, which then takes the final branch.
			if (mediaPlayer == null && iMediaPlayer.isPlaying()) stop();
			else onFullCompletion(mediaPlayer);
		} else onPartialCompletion(mediaPlayer);
	}
	
	public synchronized void onPrepared(MediaPlayer mediaPlayer) {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media player is ready to play");
				if (iListener != null ? iListener.onMediaPlaybackStarting() : true) {
					iHandler.started(this, iMediaPlayer);
					iMediaPlayer.setLooping(false);
					iMediaPlayer.seekTo(0);
					iMediaPlayer.setOnCompletionListener(this);
					iMediaPlayer.start();
					// The ramp starts only on the first pass, so later passes keep the raised
					// volume. If the volume cannot be set to 0, the ramp is switched off and
					// nothing is restored at the end.
					if (iInitialVolume >= 0 && iIncreaseVolumeStarted == false) {
						if (VolumeUtilities.setVolume(getContext(), iPlaybackStream, 0)) {
							iIncreaseVolumeStarted = true;
							iHandler.increaseVolume(this, iIncreaseVolumeTime / iMaxVolume);
						} else iInitialVolume = -1;
					}
				} else {
					iRepeats = 0;
					onCompletion(iMediaPlayer);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
				iRepeats = 0;
				onCompletion(iMediaPlayer);
			}
		}
	}

	public synchronized void stop() {
		if (iMediaPlayer != null) {
			try {
				iRepeats = 0;
				LogUtilities.show(this, "Media playback stopped");
				if (iMediaPlayer.isPlaying()) iMediaPlayer.stop();
			} catch (Exception e) { LogUtilities.show(this, e);}
			finally { onCompletion(iMediaPlayer); }
		}
	}

	/**
	 * Returns true once preparation is under way, and false when a playback is active, uri is null
	 * or setup throws. Negative repeats means endless, and a negative pause becomes 0. The ramp is
	 * on only when maxVolume and increaseVolumeTime are both positive, with maxVolume capped at
	 * the stream's maximum.
	 */
	public synchronized boolean play(Uri uri, int playbackStream, int repeats, long pauseBetweenRepeats, int maxVolume, long increaseVolumeTime) {
		if (iMediaPlayer == null && uri != null) {
			try {
				LogUtilities.show(this, String.format("Trying to prepare to playback file %s using stream %d (repeats %d, pause %d)", uri.toString(), playbackStream, repeats, pauseBetweenRepeats));
				iRepeats = repeats < 0 ? Integer.MAX_VALUE : repeats;
				iPauseBetweenRepeats = Math.max(0L, pauseBetweenRepeats);
				iPlaybackStream = playbackStream;
				iInitialVolume = -1;
				if (maxVolume > 0 && increaseVolumeTime > 0) {
					iIncreaseVolumeTime = increaseVolumeTime;
					iMaxVolume = Math.min(VolumeUtilities.getMaxVolume(getContext(), iPlaybackStream), maxVolume);
					iInitialVolume = VolumeUtilities.getVolume(getContext(), iPlaybackStream);
					iIncreaseVolumeStarted = false;
				}
				iMediaPlayer = new MediaPlayer();
				iMediaPlayer.setOnPreparedListener(this);
				iMediaPlayer.setLooping(false);
				iMediaPlayer.setAudioStreamType(playbackStream);
				iMediaPlayer.setDataSource(getContext(), uri);
				iMediaPlayer.prepareAsync();
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				// Releasing and clearing the player lets a later play() call start again after a
				// failed setup.
				if (iMediaPlayer != null) iMediaPlayer.release();
				iMediaPlayer = null;
				return false;
			}
		} else {
			if (uri == null) LogUtilities.show(this, "No file to play");
			else LogUtilities.show(this, "Media player is busy");
			return false;
		}
	}

	public synchronized boolean play(Uri uri, int playbackStream) { return play(uri, playbackStream, 1); }
	public synchronized boolean play(Uri uri, int playbackStream, int repeats) { return play(uri, playbackStream, repeats, 0L); }
	public synchronized boolean play(Uri uri, int playbackStream, int repeats, long pauseBetweenRepeats) { return play(uri, playbackStream, repeats, pauseBetweenRepeats, 0, 0L); }
	
	/**
	 * True from a successful play() until the final completion, including while preparing and
	 * during pauses between passes.
	 */
	public boolean isPlaying() { return iMediaPlayer != null; }
	
	public synchronized void setListener(OnMediaPlayerEvent listener) { iListener = listener; }
}
