package app.motion.detect;

import android.util.Log;

public class MotionComparator implements MotionListener {
	/**
	 * Frame state is static, so all instances share one previous frame, and reset() on any
	 * instance clears it for all.
	 */
	public static int[] lastPixels;
	public static int lastWidth;
	public static int lastHeight;
	public static GrayFrame lastFrame;

	public int threshold = 20;

	/**
	 * 
	 * @param pixels
	 * @param width
	 * @param height
	 * @return true if different than last frame
	 */
	public boolean detect( final int[] pixels,int width,int height) {

        if (pixels == null)
			throw new NullPointerException();

		// The stored copy is not affected by later changes to the caller's array.
		int[] pixelsCopy = pixels.clone();

		// at start-up
		if (lastPixels == null) {
			// there was no previous frame, so initialize them
			lastPixels = pixelsCopy;
			lastWidth = width;
			lastHeight = height;

		}

		boolean motion = false;

		// are there any last frames?
		if (lastPixels != null) {

			// check width,height and pixels size
			if (pixels.length != lastPixels.length || MotionComparator.lastWidth != width
                    || MotionComparator.lastHeight != height) {
				// lastFrame keeps the old size here, so the next same-size call also reports
				// motion through BlockDiffMap's size check.
				motion = true; // consider a resolution change as motion
            }
			// compute difference between current and last frame
			// update current frames to last
			else {
				// The first same-size call only builds lastFrame and reports no motion; comparison
				// starts with the next call.
				if (MotionComparator.lastFrame == null) {
					MotionComparator.lastFrame = new GrayFrame(lastPixels,
                            MotionComparator.lastWidth, MotionComparator.lastHeight);
                } else {
					BlockDiffMap diffMap;
					GrayFrame newFrame = new GrayFrame(pixels, width, height);
					// A 10 by 10 grid; a block whose average changes by more than threshold counts
					// as motion.
					diffMap = new BlockDiffMap(newFrame, MotionComparator.lastFrame, 10, 10, threshold,
                            2);
					MotionComparator.lastFrame = newFrame;
                    motion = diffMap.motionDetected;
				}
			}
		}

		// remember the current frame for the next call
		MotionComparator.lastPixels = pixelsCopy;
		MotionComparator.lastWidth = width;
		MotionComparator.lastHeight = height;
		return motion;
	}

	/**
	 * Forgets the stored frames; the next detect(...) only records its frame.
	 */
	public void reset() {
		MotionComparator.lastPixels = null;
		MotionComparator.lastFrame = null;
		Log.d("MOTION:", "CLEARED");
	}
}
