/*
 * Samples the newest camera preview frame for brightness and motion. The preview callback stores
 * each frame and its preview size in atomics. DetectionThread polls every 10 ms; once 2000 ms have
 * passed since it was built and more than intervalMillis since the last check, it turns the
 * luminance bytes into ints and sums them. It posts onTooDark when the sum is under threshold, or
 * onMotionDetected when motionState reports a change. The surface callback picks the largest
 * supported preview size that fits the surface and starts the preview; camera and previewHolder
 * must be set before the surface is created.
 */
package app.motion.detect;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the newest camera preview frame; a worker thread checks it and posts onTooDark or
 * onMotionDetected through handler.
 */
public class CameraMotionDetector {
	/**
	 * This is the minimum gap between checks, compared with a strict greater-than. With the 10 ms
	 * sleep, a check runs roughly every 500 ms.
	 */
	public long intervalMillis = 500L;

	/**
	 * Only the detection thread writes this. Starting at 0 means the first loop after the startup
	 * delay always passes the interval test.
	 */
	public long lastCheckTime = 0L;

	public SurfaceView surfaceView = null;
	public SurfaceHolder previewHolder;
	public Camera camera;
	public Handler handler = new Handler();
	public DetectionThread detectionThread;
	public boolean inPreview;
	public Context context;

	public AtomicReference<byte[]> latestFrame = new AtomicReference<>();
	public AtomicInteger frameWidth = new AtomicInteger();
	public AtomicInteger frameHeight = new AtomicInteger();
	public MotionCallback callback;
	
	/**
	 * A frame whose shifted luminance sum falls below this counts as too dark. For example, a 2x2
	 * frame with every Y byte at 20 sums to 4*4=16, well under 1000.
	 */
	public int threshold=1000;

	public CameraMotionDetector(Context ctx, SurfaceView surf) {

		this.context = ctx;

		this.surfaceView = surf;
	}
	/**
	 * The background worker to check for changes
	 */
	public class DetectionThread extends Thread {

		/**
		 * Clearing this from outside ends the loop; the thread reads it once per iteration.
		 */
		public AtomicBoolean isRunning = new AtomicBoolean(true);
		public long startedAt;

		public DetectionThread() {
			this.startedAt = System.currentTimeMillis();
		}

		@Override
		public void run() {
			long delta =0;
			while (isRunning.get()) {

				long now = System.currentTimeMillis();
				delta =now - lastCheckTime;
				// No check runs until 2000 ms after the thread object was constructed.
				if ((delta > intervalMillis)
						&& (now - startedAt) > 2000) {
					
					lastCheckTime = now;
					if (latestFrame.get() != null) {
						byte[] srcBytes = latestFrame.get();
						int width = frameWidth.get();
						int height = frameHeight.get();

						// keep only the Y (luminance) plane of the YUV preview
						// frame, shifted down by 16 and clamped at 0
						if (srcBytes == null)
							throw new NullPointerException();
						int frameSize = width * height;
						// A frame shorter than width*height is skipped; 640x480, for example,
						// needs at least 307200 bytes.
						if (srcBytes.length < frameSize)
							continue;
						int[] rgbIma = new int[frameSize];
						int y = 0, index = 0;
						for (y = 0; y < height; y++) {
							for (int x = 0; x < width; x++, index++) {
								// The mask turns the signed byte into 0..255 before 16 is
								// subtracted; byte -56 becomes 200, then 184.
								int yval = 0x0ff & srcBytes[index];

								int ydelta16 = yval - 16;
								if (ydelta16 < 0)
									ydelta16 = 0;
								rgbIma[index] = ydelta16;

							} // x
						} // y
						int motion = 0;
						for (int i : rgbIma)
							motion += i;

						// too little light in the frame
						if (motion < CameraMotionDetector.this.threshold) {
							if (callback != null)
								CameraMotionDetector.this.handler
										.post(new Runnable() {

											public void run() {
												CameraMotionDetector.this.callback.onTooDark();
											}
										});
						} else {
							// feed to algo
							if (motionState.detect(rgbIma,
									width, height)) {
								if (callback != null)
									CameraMotionDetector.this.handler
											.post(new Runnable() {

												public void run() {
													callback.onMotionDetected();
												}
											});
							}
						}
					}

				}
				try {
					Thread.sleep(10); // you want this to be < intervalMillis
				} catch (InterruptedException ie) {
					// An interruption is only printed; the loop keeps running until isRunning is
					// false.
					ie.printStackTrace();
				}
			}
		}
	}

	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null)
				return;
			// The size is read from the camera's current parameters on every frame and stored next
			// to it.
			Camera.Size size = camera.getParameters().getPreviewSize();
			if (size == null)
				return;
			CameraMotionDetector.this.latestFrame.set(data);
			CameraMotionDetector.this.frameWidth.set(size.width);
			CameraMotionDetector.this.frameHeight.set(size.height);
		}
	};

	public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int imageFormat,
				int width, int height) {
			if (camera == null)
				return;
			Camera.Parameters params = camera.getParameters();
			Camera.Size selected = null;
			// This keeps the supported size with the largest area that fits the surface in both
			// dimensions. For an 800x600 surface, 640x480 beats 320x240, and 1024x768 is skipped.
			for (Camera.Size size : params.getSupportedPreviewSizes()) {
				if (size.width > width || size.height > height)
					continue;
				if (selected == null
						|| (size.width * size.height) > (selected.width * selected.height))
					selected = size;
			}

			// If no size fits, the current preview size stays and the parameters are still
			// applied.
			if (selected != null) {
				params.setPreviewSize(selected.width, selected.height);
				Log.d("MotionDetector", "Using width=" + selected.width
						+ " height=" + selected.height);
			}
			camera.setParameters(params);
			camera.startPreview();
			inPreview = true;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Uses the previewHolder field, not the holder argument; camera must already be
				// set.
				camera.setPreviewDisplay(previewHolder);
				// Registering previewCallback is what feeds latestFrame. Any failure in this block
				// is logged, not rethrown.
				camera.setPreviewCallback(previewCallback);
			} catch (Throwable t) {
				Log.e("MotionDetector", "Exception in setPreviewDisplay()", t);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * MotionComparator keeps the previous frame in static fields, so every instance shares that
	 * state.
	 */
	public final MotionComparator motionState = new MotionComparator();


}
