package app.motion.detect;

/**
 * Splits a frame into a grid of blocks and compares each block's average with the same block of a
 * reference frame.
 */
public class BlockDiffMap {

	public GrayFrame frame = null;
	public GrayFrame reference = null;
	public int[][] diffMap = null;
	public boolean motionDetected = false;
	public int columns;
	public int rows;

	public int threshold;
	public int outputMode;

	public int blockWidth;
	public int blockHeight;
	public int remainderWidth;
	public int remainderHeight;
	public int stride;
	public int blockSpan;

	/**
	 * 
	 * @param frame
	 *            the current frame against which difference map is calculated
	 * 
	 * @param reference
	 *            the reference frame
	 * 
	 * @param columns
	 *            number of columns (top - bottom)
	 * 
	 * @param rows
	 *            number of rows (left - right)
	 * 
	 * @param threshold
	 *            Block-diffs above this value will be flagged as interesting.
	 * 
	 * @param outputMode
	 *            0 Calculate the differences, but do not print them 1 Only
	 *            toString flagged blocks 2 Or print the whole difference map
	 */
	public BlockDiffMap(GrayFrame frame, GrayFrame reference, int columns,
			int rows, int threshold, int outputMode) {
		this.frame = frame;
		this.reference = reference;

		this.columns = columns;
		// Clamping keeps every block at least one pixel wide and high.
		if (this.columns > frame.width)
			this.columns = frame.width;
		this.rows = rows;
		if (this.rows > frame.height)
			this.rows = frame.height;
		this.threshold = threshold;
		this.outputMode = 0;

		// Integer division already floors. Example: width 105 and 10 columns give blockWidth 10,
		// remainderWidth 5, and an 11th column 5 pixels wide.
		this.blockWidth = (int) Math.floor(frame.width / this.columns);

		if (this.blockWidth <= 0)
			this.blockWidth = 1;

		this.blockHeight = (int) Math.floor(frame.height / this.rows);

		if (this.blockHeight <= 0)
			this.blockHeight = 1;

		this.remainderWidth = frame.width - this.blockWidth * this.columns;

		if (this.remainderWidth > 0)
			this.columns = this.columns + 1;

		this.remainderHeight = frame.height - this.blockHeight * this.rows;

		if (this.remainderHeight > 0)
			this.rows = this.rows + 1;

		// The pixel length of one row.
		this.stride = frame.width;
		this.blockSpan = this.blockWidth;
		this.outputMode = outputMode;

		if (this.frame == null || this.reference == null)
			return;
		// incompatible formats are per definition an interesting difference
		if (this.frame.width != this.reference.width
				|| this.frame.height != this.reference.height) {
			this.motionDetected = true;
			return;
		}

		// Each cell holds the absolute difference of the two block averages; the map is built only
		// when both frames have the same size.
		this.diffMap = new int[this.rows][this.columns];
		boolean motionDetected = false;
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.columns; c++) {
				int f = this.blockAverage(frame.getPixels(), c, r);
				int ref = this.blockAverage(reference.getPixels(), c, r);

				int diff = Math.abs(f - ref);

				this.diffMap[r][c] = diff;

				if (diff > threshold) {
					motionDetected = true;
				}
			}
		}
		this.motionDetected = motionDetected;
	}

	public final int blockAverage(int[] pixels, int column, int row) {

        if (pixels == null)
			throw new NullPointerException();

		int iHeight = this.blockHeight;
		int jLength = this.blockWidth;

		if (row == this.rows - 1) { // last row
			if (this.remainderHeight > 0) {
				iHeight = this.remainderHeight;
			}
		}

		if (column == this.columns - 1) { // last column
			if (this.remainderWidth > 0) {
				jLength = this.remainderWidth;
			}
		}

		int stride = this.stride;
		int blockSpan = this.blockSpan;
		int sum = 0;

		// Index of the block's top-left pixel; each further pixel row of the block is blockDelay
		// entries on.
		int offset = (row * this.blockHeight) * stride + column * blockSpan;
		int blockDelay = this.stride;

		for (int i = 0; i < iHeight; i++) {
			int rowOffset = i * blockDelay;

			for (int j = 0; j < jLength; j++) {
				sum += pixels[offset + rowOffset + j];
			}
		}

		// Integer average, truncated toward zero.
		return sum / (jLength * iHeight);
	}

	/**
	 * 
	 * @return 'X' When block-diff > threshold else ' '
	 */
	@Override
	public String toString() {
		// Requires diffMap; with outputMode 0 only the row borders are printed.
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < this.rows; r++) {
			s.append('|');
			for (int c = 0; c < this.columns; c++) {
				int dif = this.diffMap[r][c];
				if (this.outputMode == 1)
					s.append(dif > this.threshold ? 'X' : ' ');
				if (this.outputMode == 2)
					s.append("" + dif + (c < this.columns - 1 ? "," : ""));
			}
			s.append("|\n");
		}
		return s.toString();
	}

}
