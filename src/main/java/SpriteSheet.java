/*
 * Reads a length-prefixed blob holding a frame count, a 12-byte record per frame, a block size, a
 * column count and one block per column, and turns frames into PNG images per frame and column.
 * While data is held, drawFrame draws a cached image or builds the frame on each call. loadFrame
 * fills the cache, and buildOffsets keeps only draw offsets and drops data. After that, drawFrame
 * reads only the cache, so each frame it draws must have been loaded first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	byte frameCount;
	byte[] data;
	int dataLength;
	int columns;
	private Image[] images;
	private byte[] offsets;

	public SpriteSheet(DataInputStream stream) throws Exception
	{
		this.data = new byte[stream.readShort()];
		stream.readFully(this.data);
		this.frameCount = this.data[2];
		// These fields follow the last record. With 10 frames, dataLength is read big-endian from
		// data[124] and data[125], columns from data[126], and the blocks start at data[127].
		this.dataLength = ((this.data[(1 + 12 * this.frameCount + 3)] & 0xFF) << 8) + (this.data[(12 * this.frameCount + 2 + 3)] & 0xFF);
		this.columns = (this.data[(12 * this.frameCount + 3 + 3)] & 0xFF);
		// Indexed frame * columns + column; a null entry means the frame is not cached.
		this.images = new Image[this.frameCount * this.columns];
	}

	final void clearFrame(int frame, int column) throws Exception
	{
		this.images[(frame * this.columns + column)] = null;
	}

	final void loadFrame(int frame, int column) throws Exception
	{
		byte[] png = buildFrameData(frame, column);
		// Needs data, so frames to keep must be loaded before buildOffsets.
		this.images[(frame * this.columns + column)] = Image.createImage(png, 0, png.length);
	}

	final void clearAllFrames() throws Exception
	{
		// drawFrame then rebuilds frames on demand while data is held.
		for (byte frame = 0; frame < this.frameCount; frame++)
			for (byte column = 0; column < this.columns; column++)
				clearFrame(frame, column);
	}

	final void buildOffsets() throws Exception
	{
		this.offsets = new byte[this.data[2] * 2];
		for (int i = 0; i < this.data[2]; i++)
		{
			this.offsets[(i * 2)] = this.data[(7 + 12 * i + 3)];
			this.offsets[(i * 2 + 1)] = this.data[(8 + 12 * i + 3)];
		}
		// Dropping data switches drawFrame to its cache-only path and leaves buildFrameData and
		// loadFrame without input.
		this.data = null;
	}

	/**
	 * Assembles a complete PNG file for one frame from a fixed header, the
	 * selected palette block and the frame's own image data.
	 */
	final byte[] buildFrameData(int frame, int column) throws Exception
	{
		byte[] pngHeader =
		{ -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };
		byte[] pngTrailer =
		{ 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		int bodyLength = ((this.data[(12 * frame + 5 + 3)] & 0xFF) << 8) + (this.data[(12 * frame + 6 + 3)] & 0xFF);
		// The PNG is the header, four record bytes, one block of dataLength bytes, the frame body
		// and the trailer. A 200-byte body with 48-byte blocks gives 29+4+48+200+12 = 293 bytes.
		byte[] png = new byte[pngHeader.length + 4 + this.dataLength + bodyLength + pngTrailer.length];
		System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
		System.arraycopy(this.data, 9 + 12 * frame + 3, png, pngHeader.length, 4);
		System.arraycopy(this.data, 12 * this.frameCount + 3 + 3 + 1 + this.dataLength * column, png, pngHeader.length + 4, this.dataLength);
		System.arraycopy(this.data, ((this.data[(12 * frame + 3 + 3)] & 0xFF) << 8) + (this.data[(12 * frame + 4 + 3)] & 0xFF), png, pngHeader.length + 4 + this.dataLength, bodyLength);
		System.arraycopy(pngTrailer, 0, png, pngHeader.length + 4 + this.dataLength + bodyLength, pngTrailer.length);
		// Patches header bytes with the frame's record bytes 1 and 2, the same width and height
		// drawFrame uses for culling, and with data[3].
		png[19] = this.data[(1 + 12 * frame + 3)];
		png[23] = this.data[(2 + 12 * frame + 3)];
		png[24] = this.data[3];
		return png;
	}

	final void drawFrame(Graphics g, int frame, int column, int screenX, int screenY) throws Exception
	{
		int drawX;
		int drawY;
		if (this.data == null)
		{
			// Skips frames lying wholly outside 0..175 by 0..203.
			if ((screenX + this.offsets[(frame * 2)] > 175) || (screenY + this.offsets[(frame * 2 + 1)] > 203) || (screenX + this.offsets[(frame * 2)] + this.images[(frame * this.columns + column)].getWidth() <= 0) || (screenY + this.offsets[(frame * 2 + 1)] + this.images[(frame * this.columns + column)].getHeight() <= 0))
				return;
			g.drawImage(this.images[(frame * this.columns + column)], screenX + this.offsets[(frame * 2)], screenY + this.offsets[(frame * 2 + 1)], Graphics.TOP | Graphics.LEFT);
			return;
		}
		drawX = screenX + this.data[(7 + 12 * frame + 3)];
		drawY = screenY + this.data[(8 + 12 * frame + 3)];
		if (frame >= this.data[2])
			return;
		if ((drawX > 175) || (drawY > 203) || (drawX + (this.data[(1 + 12 * frame + 3)] & 0xFF) <= 0) || (drawY + (this.data[(2 + 12 * frame + 3)] & 0xFF) <= 0))
			return;
		if (this.images[(frame * this.columns + column)] != null)
		{
			g.drawImage(this.images[(frame * this.columns + column)], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// The built image is not stored in images, so an uncached frame is rebuilt on every
			// draw.
			byte[] png = buildFrameData(frame, column);
			g.drawImage(Image.createImage(png, 0, png.length), drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
