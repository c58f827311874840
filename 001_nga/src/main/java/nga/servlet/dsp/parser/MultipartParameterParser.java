package nga.servlet.dsp.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import nga.servlet.ServiceInfo;

/**
 * Reads the parts of a multipart/form-data request as parameters. The servlet needs a
 * multipart-config.
 */
public class MultipartParameterParser {

  /**
   * Each part's content as text in the request's encoding, by part name; a name given to several
   * parts has their texts in order.
   */
  public Map<String, String[]> parseMultipart(ServiceInfo serviceInfo) throws IOException, ServletException {
    HttpServletRequest request = serviceInfo.getRequest();
    String encoding = request.getCharacterEncoding();
    if (encoding == null) {
      encoding = serviceInfo.getSystemEncoding();
    }
    Map<String, String[]> parameterMap = new HashMap<String, String[]>();
    for (Part part : request.getParts()) {
      String[] values = parameterMap.get(part.getName());
      String[] newValues = new String[values == null ? 1 : values.length + 1];
      if (values != null) {
        System.arraycopy(values, 0, newValues, 0, values.length);
      }
      newValues[newValues.length - 1] = read(part, encoding);
      parameterMap.put(part.getName(), newValues);
    }
    return parameterMap;
  }

  private String read(Part part, String encoding) throws IOException {
    InputStream is = part.getInputStream();
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = is.read(buffer)) > 0;) {
        os.write(buffer, 0, n);
      }
      return os.toString(encoding);
    } finally {
      is.close();
    }
  }
}
