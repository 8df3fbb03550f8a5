/*
 * doInBackground fetches and parses the status page off the main thread. onPostExecute then hands
 * the result to the listener on the main thread. A non-200 answer, a network or number error, or
 * too few fields all yield StreamInfo.empty(), so the listener never receives null.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's Shoutcast status page, 7.html at the stream's host and port, whose body
 * is "current listeners,status,peak,max,unique listeners,bitrate,song title". No page or an
 * unreadable one gives StreamInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    interface Listener
    {
        void onFinished(StreamInfo result);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;

        try
        {
            URL streamUrl = new URL(params[0]);
            // Keeps the stream URL's protocol, host and port but drops its path and query; a port
            // of -1 means the protocol's default.
            connection = (HttpURLConnection)new URL(
                streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // With 10-second connect and read limits, a dead server ends in the empty result
            // instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return StreamInfo.empty();
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[1024];

                for(int count; (count = in.read(buffer)) != -1; )
                {
                    body.write(buffer, 0, count);
                }
            }

            // The body is read as UTF-8; Html.fromHtml strips the page's tags and decodes
            // entities, leaving the comma line.
            return parse(Html.fromHtml(body.toString("UTF-8")).toString().trim());
        }
        catch(IOException | RuntimeException e)
        {
            return StreamInfo.empty();
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /** The song title is the rest of the line, commas included. */
    private static StreamInfo parse(String text)
    {
        // With limit 7, "5,1,9,100,7,128,Artist - Song, Live" gives a seventh field of "Artist -
        // Song, Live". A field that is not a number throws NumberFormatException, caught in
        // doInBackground.
        String[] fields = text.split(",", 7);

        if(fields.length < 7)
        {
            return StreamInfo.empty();
        }

        return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
            Integer.parseInt(fields[5].trim()), fields[6].trim());
    }

    @Override
    protected void onPostExecute(StreamInfo result)
    {
        this.listener.onFinished(result);
    }
}
