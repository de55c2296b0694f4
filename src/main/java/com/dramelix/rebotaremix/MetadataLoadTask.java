/*
 * Fetches the SHOUTcast status page of a stream's server and turns it into a ShoutcastInfo for a
 * listener. doInBackground derives the page address from the stream url, reads the whole answer,
 * takes the text between the body tags and parses its seven fields. It keeps the url and an error
 * code in fields that onPostExecute reads afterwards. On failure onPostExecute calls onError and
 * then onInfoLoaded with null, so the listener gets onInfoLoaded in every case.
 */
package com.dramelix.rebotaremix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast stats of a live stream from its server's 7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song".
 */
public class MetadataLoadTask extends AudioInfoTask<String, ShoutcastInfo> {
    private final ItemListener listener;
    private String url;
    private int errorCode;

    public interface ItemListener {
        /**
         * The stats read, or null after onError.
         */
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * code -1: 7.html could not be fetched; -3: the answer is not a 7.html status line.
         */
        void onError(String url, int code);
    }

    public MetadataLoadTask(ItemListener l) {
        listener = l;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Kept for onError, since onPostExecute receives only the result.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // Same protocol, host and port with the path /7.html; a stream url without a port
            // gives getPort -1, which URL takes as the protocol's default port.
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // A SHOUTcast server answers 7.html to a browser only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch(IOException e) {
            errorCode = -1;
            return null;
        }

        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // "<body>" is six characters, so start + 6 is the first field. The limit of 7 keeps commas
        // inside the song title, e.g. "5,1,9,100,4,128,A, B" gives a last field of "A, B". A page
        // missing either tag gives no fields and so the -3 error.
        String[] fields = start < 0 || end < start ? new String[0]
                : page.substring(start + 6, end).split(",", 7);
        if(fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch(NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if(info == null) {
            listener.onError(url, errorCode);
        }
        listener.onInfoLoaded(info);
    }
}
