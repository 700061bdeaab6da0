import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Text drawn from an image that holds the glyphs side by side, as its metrics file (/name.fnt) lists them. */
public final class BitmapFont
{
	private Image image;
	private String chars;
	private int[] widths, offsets;
	private int height, space, spacing;

	/** spacing: pixels added after each glyph, -1 to close them up. */
	public BitmapFont(String image, String metrics, int spacing)
	{
		this.image = Resources.loadImage(image);
		ConfigFile file = new ConfigFile(Resources.loadData("/" + metrics + ".fnt"));
		chars = file.getString("chars");
		widths = file.getInts("widths", 10);
		height = file.getValue("height");
		space = file.getValue("space");
		this.spacing = spacing;
		// Glyphs sit left to right in the image, each starting where the widths before it end:
		// widths 5, 7, 4 give offsets 0, 5, 12.
		offsets = new int[widths.length];
		for (int i = 1; i < widths.length; i++)
			offsets[i] = offsets[i - 1] + widths[i - 1];
	}

	/** Draws s with its top left corner at x, y. A character without a glyph leaves a space. */
	public final void draw(Graphics g, int x, int y, String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			// The glyph's index in chars is its index in widths and offsets. At -1 nothing is
			// drawn, but x still moves on.
			int glyph = chars.indexOf(s.charAt(i));
			if (glyph >= 0)
				g.drawRegion(image, offsets[glyph], 0, widths[glyph], height, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
			x += advance(glyph);
		}
	}

	public final int width(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += advance(chars.indexOf(s.charAt(i)));
		return w;
	}

	private int advance(int glyph)
	{
		// A missing glyph moves on by space. spacing is added either way, so width() matches what
		// draw() covers.
		return (glyph < 0 ? space : widths[glyph]) + spacing;
	}

	/** Draws s centred on x where the anchor holds Graphics.HCENTER, and on y where it holds VCENTER. */
	public final void drawAligned(Graphics g, int x, int y, String s, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width(s) / 2;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		draw(g, x, y, s);
	}

	public final void drawLabel(Graphics g, int x, int y, String s, int anchor)
	{
		drawAligned(g, x, y, s, anchor);
	}
}
