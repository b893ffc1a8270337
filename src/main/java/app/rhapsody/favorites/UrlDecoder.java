package app.rhapsody.favorites;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class UrlDecoder
{
	/**
	 * Decodes as UTF-8. When an Error is thrown, the input is returned unchanged.
	 */
	public static String decode(String encodedValue)
	{
		String decodedValue = encodedValue;
		try
		{
			decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
		}
		catch(Error e)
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
