/*
 * Finds a file's size from the headers of a URL without reading the body.
 */
package ru.zalvolio.okmusic.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class URLUtil
{
    public static int getFileSize(URL url)
    {
        List<String> contentLength;
        URLConnection connection = null;

        try
        {
            connection = url.openConnection();
            // Reading the header map makes the connection send its request. The finally block
            // disconnects HTTP connections whether or not this succeeds.
            contentLength = connection.getHeaderFields().get(LENGTH_FIELD);
        }
        catch (IOException e)
        {
            Logger.e(LOG_TAG, "Couldn't get size by URL : " + url);
            return -1;
        }
        finally
        {
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        // Parses the first header value. The method returns -1 when the request failed or the
        // header is absent, and a value outside int range throws NumberFormatException.
        return (contentLength != null && !contentLength.isEmpty()) && contentLength.get(0) != null ? Integer.parseInt(contentLength.get(0)) : -1;
    }

    private static final String LENGTH_FIELD = "content-Length";
    private static final String LOG_TAG = URLUtil.class.getName();
}
