package app.motion.detect;

/**
 * Provide callbacks from the algo
 */
public interface MotionCallback {
	
}
