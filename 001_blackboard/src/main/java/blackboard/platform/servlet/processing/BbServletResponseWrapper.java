package blackboard.platform.servlet.processing;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures character output into memory instead of sending it to the client, so getContents can
 * return the rendered text.
 */
public class BbServletResponseWrapper extends HttpServletResponseWrapper {
    /**
     * String Builder from the rendered response
     */
    private StringBuilder _sb = null;

    /**
     * @param response The incoming response from the servlet
     */
    public BbServletResponseWrapper(final HttpServletResponse response) {
        super(response);
        // Initial capacity only; the builder grows as output is appended.
        _sb = new StringBuilder(1024);
    }

    /**
     * We use a bogus stream here so we can overload an out stream constructor
     *
     * @return ServletOutputStream
     * @see javax.servlet.ServletResponseWrapper#getOutputStream()
     */
    @Override
    public ServletOutputStream getOutputStream() {
        // Anything written as bytes is thrown away; only character output through getWriter is
        // kept.
        return new BogusServletOutputStream();
    }

    /**
     * Get a custom writer and write to a string builder
     *
     * @return PrintWriter
     * @see javax.servlet.ServletResponseWrapper#getWriter()
     */
    @Override
    public java.io.PrintWriter getWriter() {
        // Each call returns a new writer, but every writer appends to the same builder, so output
        // from all of them collects in one place.
        return new CustomWriter(getOutputStream());
    }

    /**
     * The custom writer which we use to append to our own string builder
     */
    class CustomWriter extends PrintWriter {
        CustomWriter(final OutputStream stream) {
            super(stream);
        }

        /**
         * Write in the HTML that is rendered to the StringBuilder
         *
         * @see java.io.PrintWriter#write(java.lang.String)
         */
        @Override
        public void write(final String s) {
            _sb.append(s);
        }

        @Override
        public void write(final String s, final int off, final int len) {
            // StringBuilder.append(CharSequence, start, end) takes an end index, so the length is
            // converted here; off 2, len 3 appends chars 2 to 4.
            _sb.append(s, off, off + len);
        }

        @Override
        public void write(final int integer) {
            _sb.append((char) integer);
        }

        @Override
        public void write(final char[] buf, final int off, final int len) {
            _sb.append(buf, off, len);
        }

        @Override
        public void write(final char[] buf) {
            _sb.append(buf);
        }
    }

    /**
     * @return The post-processed response as a String
     */
    public String getContents() {
        return _sb.toString();
    }

    /**
     * The custom servlet output stream class which is bogus on purpose
     */
    private static class BogusServletOutputStream extends ServletOutputStream {
        /**
         * Bytes reach this stream only through byte output, since the writer sends nothing here.
         */
        public BogusServletOutputStream() {

        }

        /**
         * The bogus write -- do not remove
         *
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(final int b) {
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(final WriteListener listener) {

        }

    }
}
