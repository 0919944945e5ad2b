package blackboard.platform.filesystem;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.RequestUtil;
import blackboard.util.upload.FileUploadTypeNotPermittedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Convenience methods for processing uploaded files.
 */
@PublicAPI
public class UploadUtil
{
    // Used if String.indexOf is used, signals it was not found
    private static final int NOT_FOUND = -1;
    /**
     * Looked up lazily on first use by getFileFilterConfiguration and then reused for every later
     * call.
     */
    private static FileFilterConfiguration _fileFilterConfig = null;

    /**
     * Request attribute key under which the parsed MultipartRequest is stored, so later calls for
     * the same request reuse it.
     */
    private static final String MRINREQ = "MULTIPARTREQUESTINREQUEST";

    /**
     * Processes the given {@link HttpServletRequest} if it is a multipart post
     *
     * @return the processed MultipartRequest or null if req was not a multipart post
     */
    public static MultipartRequest processUpload(HttpServletRequest req) throws IOException
    {
        String contentType = req.getContentType();

        if (!RequestUtil.isMultipartRequest(req)) {
             return null;
        }
        // The request body stream can be read only once, so a request already parsed returns the
        // stored result instead of being read again.
        MultipartRequest mr = getMultiparRequestFromRequest(req);
        if (mr != null){
            return mr;
        }

        // The body's delimiter lines are the Content-Type boundary parameter with "--" in front,
        // so only that prefixed form is matched below.
        String boundary = getBoundary(contentType);
        if (boundary == null) {
            String errMsg = FileSystemServiceImpl.buildMessage( "upload.err.no.boundary.def");
            throw new IOException(errMsg);
        }

        MultipartStreamReader msr = new MultipartStreamReader(req.getInputStream(), boundary);
        mr = new MultipartRequest(req);

        // The body must open with a delimiter line; anything else is treated as a missing
        // boundary.
        String line = msr.readLine();
        if (null != line && line.startsWith(boundary)) {
            ServletContext servletContext = req.getServletContext();
            boolean readable = true;
            // Each pass consumes one part; readPart returns false at end of stream or on an empty
            // first header line.
            while(readable){
                readable = readPart(servletContext, msr, boundary, mr);
            }
        } else {
            String errMsg = FileSystemServiceImpl.buildMessage( "upload.err.no.boundary");
            throw new IOException(errMsg);
        }
        // Stored only after every part has been read, so a failed parse leaves nothing cached.
        req.setAttribute(UploadUtil.MRINREQ, mr);
        return mr;
    }

    public static MultipartRequest getMultiparRequestFromRequest(HttpServletRequest req){
        Object o = req.getAttribute(UploadUtil.MRINREQ);
        // Returns null both when nothing is stored and when the attribute holds some other type.
        return o != null && o instanceof MultipartRequest ? (MultipartRequest)o : null;
    }

    private static String getBoundary(String type)
    {
        // Skips "boundary" plus the '=' after it, e.g. "multipart/form-data; boundary=xyz" gives
        // "--xyz".
        int pos = type.lastIndexOf("boundary");
        if (pos == NOT_FOUND) {
            return null;
        }
        return "--" + type.substring(pos+9);
    }

    /**
     * An empty line ends the headers and yields null; any other line that is not Content-Type
     * makes the part malformed.
     */
    private static String getContentType(String line) throws IOException
    {
        String contentType = null;
        if (line.toLowerCase().startsWith("content-type")) {
            contentType = line.substring(line.indexOf(":")).trim();
        } else if (line.length() != 0) {
            // Malformed header
            String msg =
                    FileSystemServiceImpl.buildMessage("upload.err.bad.header");
            throw new IOException(msg);
        }
        return contentType;
    }

    /**
     * Reads one part: a Content-Disposition line, then an optional Content-Type line followed by a
     * blank line, then the body. Returns false when no further part can be read.
     */
    private static boolean readPart(ServletContext servletContext,
                                    MultipartStreamReader msr,
                                    String boundary,
                                    MultipartRequest mr)
            throws IOException
    {
        String line = msr.readLine();
        if((line == null) || (line.length() == 0) ) return false;
        Disposition disp = new Disposition(line);
        line = msr.readLine();
        if(line == null) return false;
        String contentType = getContentType(line);
        if (contentType != null) {
            line = msr.readLine();
            // After a Content-Type header the next line must be the blank line that ends the
            // headers.
            if ((line == null) || (line.length() > 0)) {
                // Bad input
                String msg = FileSystemServiceImpl.buildMessage("upload.err.bad.header");
                throw new IOException(msg);
            }
        } else {
            // Used when the line after the disposition was already the blank header terminator.
            contentType = "application/octet-stream";
        }
        String fileName = disp.getFileName();
        String fieldName = disp.getField();


        // A part with no file name is a plain form field.
        if (fileName == null || fileName.length() == 0) {
            // This is just a parameter like <input type=text name=foo>
            String value = readField(msr, boundary);
            if (value != null) {
                mr.addParameter(fieldName, value);
            }
        } else {
            // This is a file

            // Check if we are permitted to save this file type/mime type
             String mimeType = servletContext.getMimeType(fileName.toLowerCase());
            String fileType = FileUtil.getFileExtension(fileName);
            if (!UploadUtil.canSaveFileToLearn(fileType, mimeType)) {
                throw FileUploadTypeNotPermittedException.create(fileName);
            }

            // Now read the contents of the file and write them to disk
            File file = readFile(msr, fileName);

            //  Now filter the file if it is of a type/mime type configured to filter
            filterFileIfNeeded(file, fileType, mimeType);

            // Registers the client's file name, while the file on disk carries the hashed name
            // built in readFile.
            mr.addFile(disp.getField(), disp.getFileName(), file);
        }
        return true;
    }

    /**
     * Called on the file if it's mimetype or type have been configured to always be filtered.
     */
    public static boolean filterFileIfNeeded(File file,  String fileType,  String mimeType) throws IOException
    {
        // The file is filtered when either its MIME type or its extension is configured for
        // filtering; returns whether filtering changed it.
        boolean isModified = false;
        FileFilterConfiguration fileFilterConfig = getFileFilterConfiguration();
        if ((fileFilterConfig.isFilteredMimeType(mimeType)) ||
             (fileFilterConfig.isFilteredFileType(fileType))) {

            isModified = FileUtil.xssFilterFile(file);
        }
        return isModified;
    }

    /**
     * Check if we are permitted to upload this file type & mime type to Learn
     */
    public static boolean canSaveFileToLearn(String fileType, String mimeType)
    {
        // Both the extension and the MIME type have to be permitted; either one failing rejects
        // the file.
        boolean canSaveFile = true;
        FileFilterConfiguration fileFilterConfig = getFileFilterConfiguration();
        if (!fileFilterConfig.isUploadPermittedFileType(fileType) ||
                !fileFilterConfig.isUploadPermittedMimeType(mimeType)) {
            canSaveFile = false;
        }
        return canSaveFile;
    }

    /**
     * Joins the field's lines with CRLF up to the next delimiter line or end of stream. The
     * delimiter line is consumed, and an empty field gives an empty string.
     */
    private static String readField(MultipartStreamReader msr, String boundary)
            throws IOException
    {
        StringBuilder buf = new StringBuilder();
        boolean firstLoop = true;
        String line;
        while (((line = msr.readLine()) != null) && !line.startsWith(boundary)) {
            if (!firstLoop) {
                buf.append("\r\n");
            }
            buf.append(line);
            firstLoop = false;
        }
        return buf.toString();
    }

    /**
     * Writes the part body to a new temp file in a unique local temp directory and returns it; the
     * caller owns the file.
     */
    private static File readFile(MultipartStreamReader msr, String fileName)
            throws IOException
    {
        // Sometimes the filename is a path. We only want the file
        // component.
        int pathDelim = fileName.lastIndexOf("/");
        // The backslash is tried only when no '/' is present, e.g. "C:\docs\a.txt" becomes
        // "a.txt".
        if (pathDelim == NOT_FOUND) {
            pathDelim = fileName.lastIndexOf("\\");
        }
        if (pathDelim != NOT_FOUND) {
            fileName = fileName.substring(pathDelim+1);
        }
        // Only a hash of the client's name is used as the temp file prefix.
        fileName = SecurityUtil.getHashValue(fileName);

        File file = null;
        FileChannel outChannel = null;

        // Create a temporary file to store the content
        try {
            File tempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
            file = File.createTempFile(fileName, ".tmp", tempDir);
        } catch (FileSystemException fs) {
            LogServiceFactory.getInstance().logError(fs.getMessage(), fs);
            // Surfaces as an unchecked exception, not as the IOException callers declare.
            throw new RuntimeException(fs);
        }

        try {
            // Use a transfered channel to write the contents
            // of this file to the target.
            outChannel = new FileOutputStream(file).getChannel();
            int read = 0;
            // Copies until the reader reports end of stream or has nothing left buffered for this
            // part.
            do
            {
                read=msr.readBytes();
                msr.writeBytesToFileChannel(outChannel);
            }while(-1!=read && msr.hasMoreDataInBuffer());
            // Reset the reader's buffers before the next part is read
            msr.resetAfterWrite();
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both success and failure, so the output channel is never left open.
            IOUtil.silentClose(outChannel);
        }
        return file;
    }

    private static FileFilterConfiguration getFileFilterConfiguration()
    {
        if (null == _fileFilterConfig) {
            _fileFilterConfig = FileFilterConfigurationService.getInstance();
        }
        return _fileFilterConfig;
    }
}
