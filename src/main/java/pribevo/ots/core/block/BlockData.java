package pribevo.ots.core.block;

/**
 * Per-face colours and deviations for one block.
 *
 * @param north North face colour.
 * @param south South face colour.
 * @param up Up face colour.
 * @param down Down face colour.
 * @param east East face colour.
 * @param west West face colour.
 * @param deviation The colour deviation of each face.
 */
public record BlockData(int north, int south, int up, int down, int east, int west, FaceDeviation deviation) {

	/** The empty-space voxel, with all face colours zero. */
	public static final BlockData AIR = new BlockData(0, 0, 0, 0, 0, 0);

	/**
	 * Creates a block with no recorded deviation.
	 *
	 * @param north North face colour.
	 * @param south South face colour.
	 * @param up Up face colour.
	 * @param down Down face colour.
	 * @param east East face colour.
	 * @param west West face colour.
	 */
	public BlockData(final int north, final int south, final int up, final int down, final int east, final int west) {
		this(north, south, up, down, east, west, FaceDeviation.NONE);
	}
	
	/** Returns whether every face has the same colour and the deviation is uniform. */
	public boolean isUniform() {
		// Every face is compared with north, so all six colours must be equal and the deviation
		// must be uniform.
		return north == south && north == up && north == down && north == east && north == west && deviation.isUniform();
	}
}
