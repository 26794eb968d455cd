/*
 * Loads ten tile layers from /res/map.dat when constructed and renders a chosen layer into a
 * 384x320 offscreen image of 16-pixel tiles, using Nokia DirectGraphics. In the file, each layer
 * is a width byte and a height byte in tiles, followed by the tile indices. The indices are stored
 * with tileOffset added, and drawLayer subtracts it again before drawing. The constructor also
 * doubles every entry of the two point tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
	/**
	 * Added to every loaded tile index and removed when drawing; for example, file byte 5 is
	 * stored as 8 and drawn as frame 5.
	 */
	private int tileOffset = 3;
	public int mapWidth;
	private int mapHeight;
	/**
	 * Tile count times 16; for example, 24 tiles give 384 pixels.
	 */
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Each layer holds 480 indices, one 24x20 grid, which matches 384/16 by 320/16.
	 */
	private byte[][] layers = new byte[10][480];
	public byte[] currentTiles;
	public int scrollX;
	public int scrollY;
	private int layerIndex = -1;
	private PixelSprite tileSprite;
	public TileBuffer tileBuffer;
	private InputStream input;
	public Image mapImage;
	public Graphics mapGraphics;
	public int[][] leakAndEnemyPoints = new int[][]{{64, 120, 120, 80, -1, -1, -1, -1}, {88, 152, 0, 88, 152, 64, -1, -1}, {40, 128, 16, 80, 64, 56, -1, -1}, {0, 104, 152, 152, 144, 16, 0, 16}, {0, 32, 176, 104, 0, 104, 112, 16}, {176, 88, 0, 120, 168, 16, 0, 64}, {24, 152, 144, 152, 104, 24, 24, 24}, {104, 56, 48, 104, 76, 56, 66, 152}, {132, 72, 43, 152, 25, 152, 168, 152}, {120, 40, 72, 152, 144, 156, 48, 128}};
	public int[][] toolPoints = new int[][]{{117, 24, 30, 80, 153, 112}, {7, 152, 7, 88, 175, 64}, {170, 32, 170, 152, 104, 80}, {34, 64, 7, 104, 144, 152}, {7, 32, 130, 16, 150, 152}, {170, 152, 120, 16, 172, 88}, {7, 24, 7, 152, 75, 152}, {60, 152, 172, 136, 110, 56}, {164, 152, 172, 24, 2, 56}, {2, 32, 112, 40, 144, 128}};

	public MapRenderer() {
		// The point tables are written at half scale.
		for (int row = 0; row < this.leakAndEnemyPoints.length; ++row) {
			for (int column = 0; column < this.leakAndEnemyPoints[row].length; ++column) {
				// For example, 64 becomes 128.
				this.leakAndEnemyPoints[row][column] <<= 1;
			}
		}

		for (int row = 0; row < this.toolPoints.length; ++row) {
			for (int column = 0; column < this.toolPoints[row].length; ++column) {
				this.toolPoints[row][column] <<= 1;
			}
		}

		this.tileSprite = ResourceLoader.getSprite("tiles.kspr");
		this.mapImage = Image.createImage(384, 320);
		this.mapGraphics = this.mapImage.getGraphics();
		String path = "/res/map.dat";

		try {
			this.input = this.getClass().getResourceAsStream(path);

			// Each layer overwrites the size fields, so the last layer's values remain; any
			// exception ends loading silently and leaves unread layers as allocated.
			for (int layer = 0; layer < 10; ++layer) {
				byte[] size = new byte[2];
				int offset = 0;

				int read;
				// The read loops repeat because InputStream.read may return fewer bytes than
				// requested.
				do {
					read = this.input.read(size, offset, size.length - offset);
					offset += read;
				} while(read != -1 && offset < size.length);

				this.mapWidth = this.pixelWidth = ByteUtils.toUnsigned(size[0]);
				this.mapHeight = this.pixelHeight = ByteUtils.toUnsigned(size[1]);
				this.pixelWidth <<= 4;
				this.pixelHeight <<= 4;
				offset = 0;

				do {
					read = this.input.read(this.layers[layer], offset, this.layers[layer].length - offset);
					offset += read;
				} while(read != -1 && offset < this.layers[layer].length);

				for (int index = 0; index < this.layers[layer].length; ++index) {
					this.layers[layer][index] += this.tileOffset;
				}
			}

			this.input.close();
		} catch (Exception e) {
			;
		}

	}

	public final void reset() {
		this.drawLayer(0);
	}

	public final void drawLayer(int layer) {
		this.layerIndex = layer;
		this.scrollX = 0;
		this.scrollY = 0;
		if (this.mapImage == null) {
			this.mapImage = Image.createImage(384, 320);
			this.mapGraphics = this.mapImage.getGraphics();
		}

		this.currentTiles = this.layers[this.layerIndex];
		// Built once with the sizes read at load time; later calls only swap in the new indices.
		if (this.tileBuffer == null) {
			this.tileBuffer = new TileBuffer(this.tileSprite, this.mapWidth, this.mapHeight);
		}

		this.tileBuffer.tileIndices = this.currentTiles;
		TileBuffer buffer = this.tileBuffer;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.mapGraphics);
		buffer.offsetX = 0;
		buffer.offsetY = 0;
		// Both offsets are zeroed, so the whole grid is drawn from the image's top-left corner row
		// by row, with tile counting on across rows.
		int y = -buffer.offsetY;
		int tile = 0;

		for (int row = 0; row < buffer.rows; y += 16) {
			int x = -buffer.offsetX;

			for (int column = 0; column < buffer.columns; ++tile) {
				// Stored tile indices carry the offset added while loading.
				int frame = buffer.tileIndices[tile] - this.tileOffset;
				// Each tile is a 16x16 block of pixels in the 444 RGB format, drawn opaque and
				// without manipulation.
				directGraphics.drawPixels(buffer.pixelData[frame], false, 0, 16, x, y, 16, 16, 0, 444);
				++column;
				x += 16;
			}

			++row;
		}

	}
}
