package app.http.form;

import bp.d_2;

import eo.e_2;

import java.nio.charset.Charset;
import java.util.List;

import oo.f_2;
import oo.i_2;

/**
 * Request body of name/value pairs sent as application/x-www-form-urlencoded.
 */
public class UrlEncodedForm extends i_2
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
    // A null encoding falls back to d_2.a when encoding the parameters, but null is still passed
    // to the content type.
    super(e_2.j(parameters, encoding != null ? encoding : d_2.a.name()), 
      f_2.a("application/x-www-form-urlencoded", encoding));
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
    super(e_2.h(parameters, (charset != null) ? charset : d_2.a), 
    f_2.b("application/x-www-form-urlencoded", charset));
  }
}
