package app.motion.detect;

/**
 * Provide callbacks from the algo
 */
public interface MotionCallback {

	/** Something moved in front of the camera. */
	void onMotionDetected();

	/** The frame is too dark to compare. */
	void onTooDark();
}
