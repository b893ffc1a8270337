package app.http.form;

import org.apache.http.Consts;

import org.apache.http.client.utils.URLEncodedUtils;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Request body of name/value pairs sent as application/x-www-form-urlencoded.
 */
public class UrlEncodedForm extends StringEntity
{
  /**
   * Constructor which accepts parameters as a list and the form content encoding
   * required by the server. If no encoding is specified, a default charset is used.
   * 
   * @param parameters list of parameters
   * @param encoding form content encoding required by the server
   */
  public UrlEncodedForm(final List parameters, final String encoding)
  {
    // A null encoding falls back to ISO-8859-1 when encoding the parameters, but null is still passed
    // to the content type.
    super(URLEncodedUtils.format(parameters, encoding != null ? encoding : Consts.ISO_8859_1.name()), 
      ContentType.create("application/x-www-form-urlencoded", encoding));
  }

  /**
   * Constructor which accepts parameters as an iterable set and the form content encoding
   * required by the server. If no charset is specified, a default charset is used.
   * 
   * @param parameters iterable set of parameters
   * @param charset form content encoding required by the server
   */
  public UrlEncodedForm(final Iterable parameters, final Charset charset)
  {
    // As above, a null charset only falls back for the parameter encoding.
    super(URLEncodedUtils.format(parameters, (charset != null) ? charset : Consts.ISO_8859_1), 
    ContentType.create("application/x-www-form-urlencoded", charset));
  }
}
