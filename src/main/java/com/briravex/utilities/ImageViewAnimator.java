/*
 * Cycles an ImageView through a list of drawable resources, holding each frame for its own delay,
 * by posting delayed messages to one handler shared by all animators. start shows the first frame
 * at once and schedules the next one. Each handled message shows a frame and schedules itself
 * again until the animator is stopped or the view leaves the window.
 */
package com.briravex.utilities;

import android.os.Message;
import android.widget.ImageView;

public class ImageViewAnimator {
	/**
	 * Created on the first start; each message carries its animator as the message object, so
	 * removeMessages in stop clears only that animator's chain.
	 */
	private static ImageViewAnimatorHandler iHandler = null;

	private final int[] iDrawables;
	private final long[] iDelays;
	private int iPosition;
	private boolean iRunning = false;
	private ImageView iImageView;
	
	/**
	 * Gives every frame the same delay.
	 */
	public ImageViewAnimator(int[] drawables, long delay) {
		iDrawables = drawables;
		iDelays = new long[iDrawables.length];
		for (int i = 0; i < iDelays.length; i++) iDelays[i] = delay;
		checkDataIntegrity();
	}

	public ImageViewAnimator(int[] drawables, long[] delays) {
		iDrawables = drawables;
		iDelays = delays;
		checkDataIntegrity();
	}
	
	private void checkDataIntegrity() {
		if ((iDrawables == null) || (iDrawables.length == 0)) throw new RuntimeException("Drawables cannot be null");
		if ((iDelays == null) || (iDelays.length == 0)) throw new RuntimeException("Delays cannot be null");
		// Lengths must match so each drawable index has a delay.
		if (iDrawables.length != iDelays.length) throw new RuntimeException("Drawables and delays length needs to be equals");
	}
	
	// Shows the current frame and returns the delay before the next one, or 0 to stop
	private synchronized long animate() {
		// Stops once the view leaves the window; returning 0 ends the message chain and the
		// handler then stops the animator.
		if (iRunning && iImageView.isAttachedToWindow()) {
			iImageView.setImageResource(iDrawables[iPosition]);
			long delay = iDelays[iPosition];
			// Wraps around: with three frames the positions run 0, 1, 2, 0.
			iPosition = (iPosition + 1) % iDrawables.length;
			return delay;
		} else return 0;
	}
	
	public synchronized void start(ImageView imageView) {
		if (! iRunning) {
			if (imageView != null) {
				iImageView = imageView;
				iRunning = true;
				iPosition = 0;
				if (iHandler == null) iHandler = new ImageViewAnimatorHandler();
				// animate() here shows frame 0 immediately and returns its delay, which becomes
				// the wait before the first message.
				iHandler.start(this, animate());
			}
		}
	}

	public synchronized void stop() {
		if (iRunning) {
			iHandler.stop(this);
			iImageView = null;
			iRunning = false;
		}
	}
	
	public boolean isRunning() { return iRunning; }
	
	public ImageView getImageView() { return iImageView; }
	
	private class ImageViewAnimatorHandler extends EnhancedHandler {
		private static final int ANIMATE = 1;

		public ImageViewAnimatorHandler() { super(new int[] { ANIMATE }, true); }
		
		protected void onHandleMessage(Message message, Object data) {
			if (message.what == ANIMATE) {
				long delay = ((ImageViewAnimator) message.obj).animate();
				if (delay > 0) sendMessageDelayed(obtainMessage(ANIMATE, message.obj), delay);
				else ((ImageViewAnimator) message.obj).stop();
			}
		}
		
		public void start(ImageViewAnimator data, long delay) { sendMessageDelayed(obtainMessage(ANIMATE, data), delay); }

		public void stop(ImageViewAnimator data) { removeMessages(ANIMATE, data); }
	}
}
