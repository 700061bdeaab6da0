import java.util.Hashtable;
import java.util.Vector;

/** Settings as text: one "key=value" a line; lines starting with '#' are comments. */
public final class ConfigFile
{
	private Hashtable values = new Hashtable();

	public ConfigFile(byte[] data)
	{
		// new String(data) uses the platform's default encoding. A '\r' before each '\n' is
		// removed by trim below.
		Vector lines = split(new String(data), '\n');
		for (int i = 0; i < lines.size(); i++)
		{
			String line = ((String) lines.elementAt(i)).trim();
			int equals = line.indexOf('=');
			// equals > 0 drops lines with no '=' or an empty key. A later line with the same key
			// replaces the earlier one.
			if (equals > 0 && line.charAt(0) != '#')
				values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
	}

	/** The non-empty pieces of text between separators. */
	private static Vector split(String text, char separator)
	{
		Vector pieces = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf(separator, start);
			if (end < 0)
				end = text.length();
			// Separators side by side or at either end give no empty piece, so "1  2" reads as two
			// words.
			if (end > start)
				pieces.addElement(text.substring(start, end));
			start = end + 1;
		}
		return pieces;
	}

	public String getString(String key)
	{
		return (String) values.get(key);
	}

	/** A whole number; 0 when the key is missing. */
	public int getValue(String key)
	{
		String value = getString(key);
		// A value that is not a whole number throws NumberFormatException, as getInts does too.
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** The value's words, split at spaces; null when the key is missing. */
	public String[] getWords(String key)
	{
		String value = getString(key);
		if (value == null)
			return null;
		Vector words = split(value, ' ');
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	/** The value's words as whole numbers in the given radix; null when the key is missing. */
	public int[] getInts(String key, int radix)
	{
		String[] words = getWords(key);
		if (words == null)
			return null;
		int[] result = new int[words.length];
		for (int i = 0; i < words.length; i++)
			result[i] = Integer.parseInt(words[i], radix);
		return result;
	}
}
