/*
 * Serves a generated Windows batch launcher over the HTTP service and through the "authority" URL
 * protocol, both registered by Activator. handleSecurity lets a request through only while an
 * authority configuration exists, and records its launch command, with the time it changed, in
 * instance fields. getResource then maps a request name to an authority URL, and openConnection,
 * reached through the URL handler, builds a DistributionConnection from those fields. The
 * connection checks the requested path and fills a two-line script template with the launch
 * command and the path stem, while responses get a one-second cache lifetime.
 */
package com.norbero.weave.authority;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.osgi.service.url.AbstractURLStreamHandlerService;

public class AuthorityHttpContext extends AbstractURLStreamHandlerService implements HttpContext
{
    /**
     * Launch command copied from the configuration by handleSecurity; while it is null getResource
     * returns null for every name, so nothing is served before a request has passed with a
     * configuration present.
     */
    private String ulaunch = null; 
    /**
     * Time in epoch milliseconds when ulaunch last changed, reported as the script's last-modified
     * time.
     */
    private long lastmodified = 0;

    /**
     * Every name gets the same MIME type, since the only content served is a batch script.
     */
    @Override
    public String getMimeType(String name)
    {
        return "application/x-msdos-program";
    }

    @Override
    public URL getResource(String name)
    {
        if (ulaunch != null)
        {
            try
            {
                return new URL("authority://" + name);
            }
            catch (MalformedURLException ex)
            {
                return null;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Activator activator = Activator.getDefault();
        // Without a running bundle or a stored configuration the request is refused by returning
        // false.
        if (activator != null && activator.getAuthorityConfiguration() != null)
        {
            String u = activator.getAuthorityConfiguration().getULaunch();
            // Only a changed command resets lastmodified, so repeated requests under the same
            // configuration keep the earlier timestamp.
            if (!u.equals(ulaunch))
            {
                ulaunch = u;
                lastmodified = System.currentTimeMillis();
            }
            response.setHeader("Content-Disposition", "filename=launch_authority.bat");
            // 1 second cache
            setCacheExpireDate(response, 1);
            return true;
        }
        return false;
    }

    /**
     * Set an expires header relative to now for the given cache time
     * @param response
     * @param seconds
     */
    protected void setCacheExpireDate(HttpServletResponse response, int seconds)
    {
        if (response != null) {
            // For seconds = 1 this gives "PUBLIC, max-age=1, must-revalidate".
            response.setHeader("Cache-Control", String.format("PUBLIC, max-age=%d, must-revalidate", seconds));
            
            Calendar cal = new GregorianCalendar();
            cal.add(Calendar.SECOND, seconds);
            
            // The class lock guards the static formatter, which all instances share.
            synchronized (AuthorityHttpContext.class) {
                response.setHeader("Expires", getHtmlExpiresDateFormat().format(cal.getTime()));
            }
        }
    }

    /**
     * Format to look like this Thu, 01 Dec 1994 16:00:00 GMT
     */
    private DateFormat getHtmlExpiresDateFormat() {
        // A lazily created SimpleDateFormat shared by every instance; it is not thread safe, so
        // callers create and use it only while holding the class lock.
        if (httpDateFormat == null) {
            httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            // Expires dates are written in GMT whatever the server's default time zone.
            httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return httpDateFormat;
    }

    private static DateFormat httpDateFormat = null;

    @Override
    public URLConnection openConnection(URL url) throws IOException
    {
        // Takes the command and timestamp as they are now; a later configuration change does not
        // alter a connection already created.
        return new DistributionConnection(ulaunch, lastmodified, url);
    }

    private static class DistributionConnection extends URLConnection
    {
        
        /**
         * Template with two %s slots: the launch command, then the path stem after a /f switch;
         * lines end in CRLF.
         */
        private final static String content = 
            "@echo off\r\n" +
            "%s /f %s\r\n";
        
        private final String cmd;
        
        private final long lastmodified;
        
        private final int length;  

        public DistributionConnection(String filename, long lastmodified, URL url) throws IOException
        {
            super(url);
            String p = url.getPath();
            // Only paths starting with "/", ending in ".bat" and free of control and shell-special
            // characters produce a script; anything else gets a zero length and timestamp.
            if (p.startsWith("/") && p.endsWith(".bat") && isBatchLiteral(p))
            {
                // Drops the leading slash and the four-character ".bat", so "/A1.bat" becomes "A1"
                // and the script's second line is the command followed by " /f A1".
                p = p.substring(1, p.length() - 4);
                cmd = String.format(content, filename, p);
                this.lastmodified = lastmodified;
                length = cmd.length(); 
            }
            else
            {
                cmd = null;
                this.lastmodified = 0L;
                length = 0;
            }
        }

        /**
         * Check that the text contains no line breaks or characters that the command
         * interpreter would treat as operators, escapes or variable references.
         */
        private static boolean isBatchLiteral(String s)
        {
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                // Rejects control characters, DEL, and the characters & | < > ^ % and the double
                // quote.
                if (c < 0x20 || c == 0x7f || "&|<>^%\"".indexOf(c) >= 0)
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Nothing to connect to: the content is built in the constructor.
         */
        @Override
        public void connect() throws IOException
        {
        }

        @Override
        public long getLastModified()
        {
            return lastmodified;
        }

        @Override
        public int getContentLength()
        {
            return length;
        }
        
        @Override
        public InputStream getInputStream() throws IOException
        {
            // Encodes the script as ISO-8859-1 afresh on each call.
            return  new ByteArrayInputStream(cmd.getBytes("ISO-8859-1"));
        }
        
    }
}
