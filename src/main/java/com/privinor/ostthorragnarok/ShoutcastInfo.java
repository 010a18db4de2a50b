package com.privinor.ostthorragnarok;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The statistics a SHOUTcast (v1) station publishes on its /7.html page.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    // The body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
    // the song title is the rest of the body, commas and all.
    private static final Pattern PAGE = Pattern.compile(
            "<body[^>]*>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * @return The one shared instance that stands for "no station info".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @param html The text of a station's 7.html page.
     * @return The statistics on the page, or empty() when the page is not in the SHOUTcast v1 form.
     */
    public static ShoutcastInfo parse(String html) {
        Matcher m = PAGE.matcher(html);
        if (!m.find()) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(m.group(1));
            info.streamStatus = Integer.parseInt(m.group(2));
            info.peakListeners = Integer.parseInt(m.group(3));
            info.maxListeners = Integer.parseInt(m.group(4));
            info.uniqueListeners = Integer.parseInt(m.group(5));
            info.bitrate = Integer.parseInt(m.group(6));
        } catch (NumberFormatException e) {
            // A number too large for an int.
            return EMPTY;
        }
        info.songTitle = m.group(7);
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
