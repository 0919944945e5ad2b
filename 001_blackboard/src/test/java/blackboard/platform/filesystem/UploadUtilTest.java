/*
 * Builds a fake servlet request from JDK dynamic proxies, whose input stream replays a fixed
 * multipart body. The request is sent through the file system service's upload processing and then
 * through UploadUtil. The request keeps its attributes in a map, which is how the second
 * processing finds the first one's result. A request that is not multipart yields null.
 */
package blackboard.platform.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A multipart post through the file system service: form fields become parameters, a file part is
 * stored in a temporary file under its field name, and the parsed request is kept on the request.
 */
class UploadUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** A request with the given content type and body; it answers what the upload code asks. */
  private static HttpServletRequest request(String contentType, String body)
  {
    // Encoded as UTF-8 to match what the request reports as its character encoding.
    ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    ServletInputStream stream = new ServletInputStream()
    {
      public int read()
      {
        // Returns -1 once the body is used up, as ByteArrayInputStream does.
        return in.read();
      }

      public boolean isFinished()
      {
        // Finished once every byte has been read.
        return in.available() == 0;
      }

      public boolean isReady()
      {
        return true;
      }

      public void setReadListener(ReadListener listener)
      {
        // Asynchronous reading is not supported; registering a listener throws.
        throw new UnsupportedOperationException();
      }
    };
    ServletContext context = (ServletContext) Proxy.newProxyInstance(UploadUtilTest.class.getClassLoader(),
        new Class<?>[] { ServletContext.class }, (p, m, a) -> {
          // Only getMimeType is answered: names ending in .txt give text/plain and others give
          // null, while any other method throws with its name.
          if (m.getName().equals("getMimeType"))
            return ((String) a[0]).endsWith(".txt") ? "text/plain" : null;
          throw new UnsupportedOperationException(m.getName());
        });
    // Per-request map behind getAttribute and setAttribute, which lets the upload code store the
    // parsed request and find it again.
    Map<String, Object> attributes = new HashMap<>();
    return (HttpServletRequest) Proxy.newProxyInstance(UploadUtilTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
          switch (m.getName())
          {
            case "getContentType": return contentType;
            case "getInputStream": return stream;
            case "getServletContext": return context;
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            // There are no query-string parameters, so parameters can only come from the multipart
            // body.
            case "getParameter": return null;
            case "getParameterValues": return null;
            case "getParameterMap": return new HashMap<String, String[]>();
            case "getParameterNames": return java.util.Collections.emptyEnumeration();
            case "getCharacterEncoding": return "UTF-8";
            // Any method not listed throws with its name, so an unexpected call fails the test.
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  @Test
  void multipartPostIsParsedOnce() throws Exception
  {
    // The boundary XyZ matches the content type; the body has a plain field named title, a file
    // field named upload, and the closing --XyZ-- delimiter, with CRLF line ends.
    String body = "--XyZ\r\n"
                  + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
                  + "Notes\r\n"
                  + "--XyZ\r\n"
                  + "Content-Disposition: form-data; name=\"upload\"; filename=\"notes.txt\"\r\n"
                  + "Content-Type: text/plain\r\n\r\n"
                  + "hello file\r\n"
                  + "--XyZ--\r\n";
    HttpServletRequest req = request("multipart/form-data; boundary=XyZ", body);

    // Parses the body, consuming the request's stream.
    MultipartRequest mr = FileSystemServiceFactory.getInstance().processUpload(req);
    assertEquals("Notes", mr.getParameter("title"));
    assertEquals("notes.txt", mr.getFileNameFromParameterName("upload"));
    File stored = mr.getFileFromParameterName("upload");
    assertEquals("hello file", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    // The second call returns the same object kept on the request instead of parsing the
    // already-read stream again.
    assertSame(mr, UploadUtil.processUpload(req));

    // A URL-encoded form is not multipart, so no upload is parsed.
    assertNull(UploadUtil.processUpload(request("application/x-www-form-urlencoded", "a=b")));
  }
}
