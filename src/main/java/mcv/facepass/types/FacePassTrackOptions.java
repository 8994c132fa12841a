/*
 * Carries per-track settings: a track id with its own search and liveness thresholds.
 */
package mcv.facepass.types;

public class FacePassTrackOptions {
    public long trackId;
    public float searchThreshold;
    public float livenessThreshold;

    public FacePassTrackOptions() {
        this.trackId = (long)0;
        // Without arguments, trackId starts at 0 and both thresholds at -1.
        this.searchThreshold = -1f;
        this.livenessThreshold = -1f;
    }
    public FacePassTrackOptions(long trackId, float searchThreshold, float livenessThreshold) {
        this.trackId = trackId;
        this.searchThreshold = searchThreshold;
        this.livenessThreshold = livenessThreshold;
    }
}
