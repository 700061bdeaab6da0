import java.util.Hashtable;
import java.util.Vector;

/** Settings as text: one "key=value" a line; lines starting with '#' are comments. */
public final class ConfigFile
{
	private Hashtable values = new Hashtable();

	public ConfigFile(byte[] data)
	{
		String text = new String(data);
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			int equals = line.indexOf('=');
			if (equals > 0 && line.charAt(0) != '#')
				values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			start = end + 1;
		}
	}

	public String getString(String key)
	{
		return (String) values.get(key);
	}

	/** A whole number; 0 when the key is missing. */
	public int getValue(String key)
	{
		String value = getString(key);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** The value's words, split at spaces; null when the key is missing. */
	public String[] getWords(String key)
	{
		String value = getString(key);
		if (value == null)
			return null;
		Vector words = new Vector();
		int start = 0;
		while (start < value.length())
		{
			int end = value.indexOf(' ', start);
			if (end < 0)
				end = value.length();
			if (end > start)
				words.addElement(value.substring(start, end));
			start = end + 1;
		}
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
