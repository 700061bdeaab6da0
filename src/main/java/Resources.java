/*
 * Loads bundled class-path resources: images through Image.createImage and raw bytes copied in
 * 1024-byte chunks. Each loader turns an IOException into a RuntimeException carrying the name, so
 * callers handle no checked exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources
{
	/** Loads "/file.png" as named, or a bare name as "/name.png". */
	public static Image loadImage(String name)
	{
		if (name.charAt(0) != '/')
			name = "/" + name + ".png";
		try
		{
			return Image.createImage(Resources.class.getResourceAsStream(name));
		}
		catch (IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
	}

	public static byte[] loadData(String name)
	{
		try
		{
			InputStream in = Resources.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies until read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
	}
}
