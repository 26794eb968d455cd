/**
 * Describes a columns-by-rows tile grid whose pixels come from a sprite's frames, plus an offset.
 */
public final class TileBuffer {
	/**
	 * Stays null after construction, because the constructor never allocates it.
	 */
	public byte[] tileIndices = null;
	public int columns;
	public int rows;
	public short[][] pixelData;
	public int offsetX = 0;
	public int offsetY = 0;

	public TileBuffer(PixelSprite sprite, int columns, int rows) {
		// Shares the sprite's frames array by reference rather than copying it.
		this.pixelData = sprite.frames;
		this.columns = columns;
		this.rows = rows;
	}
}
