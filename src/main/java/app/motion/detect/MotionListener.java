package app.motion.detect;

/**
 * To provide calculation services for motion detections
 */
public interface MotionListener {
}
