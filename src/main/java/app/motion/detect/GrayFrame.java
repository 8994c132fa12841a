/*
 * Copies a row-major pixel array and computes its integer mean over width*height entries.
 * getPixels returns the internal copy, which BlockDiffMap reads by row offset.
 */
package app.motion.detect;

/**
 * A grayscale frame with its mean luminance
 */
public class GrayFrame {
	
	public int[] pixels = null;
	public int width;
	public int height;
	public int mean;

	public GrayFrame(int [] pixels, int width, int height) {
    
		if ( pixels == null )
			throw new NullPointerException();
		
		// Cloning keeps later changes to the caller's array out of this frame.
		this.pixels = pixels.clone();
		this.width = width;
		this.height = height;
		
		this.mean = 0;
		int offset = 0;

		for (int r = 0; r < this.height; r++) {
			for (int c = 0; c < this.width; c++) {
				mean += this.pixels[offset++];
			}
		}

		// Integer division truncates: pixels 1,2,2,2 in a 2x2 frame give 7/4 = 1. A zero width or
		// height throws ArithmeticException.
		this.mean = this.mean / (this.width * this.height);
	}

	public int[] getPixels() {
		return this.pixels ;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("h=" + height + " w=" + width + "\n");
		int r, c, offset = 0;

		for (r = 0; r < height; r++) {
			s.append('|');

			for (c = 0; c < width; c++) {
				s.append(pixels[offset++]);

				s.append('|');
			}

			s.append("\n");
		}

		return s.toString();
	}
}
