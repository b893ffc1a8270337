package app.rhapsody.favorites;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class UrlDecoder
{
	/**
	 * Decodes as UTF-8. When the value holds a malformed escape, the input is returned unchanged.
	 */
	public static String decode(String encodedValue)
	{
		String decodedValue = encodedValue;
		try
		{
			decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
		}
		catch(IllegalArgumentException e)
		{
			// the value is returned undecoded
		}
		catch (UnsupportedEncodingException e) 
		{
			//Should never happen, because local computer would know how to encode UTF-8
		}

		return decodedValue;
	}
}
