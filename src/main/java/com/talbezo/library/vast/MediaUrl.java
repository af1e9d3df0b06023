/*
 * Guesses a media file's type from its url's extension, which setType can override; isPlayable
 * accepts only the three video types.
 */
package com.talbezo.library.vast;

/**
 * One media file of a VAST, with its type.
 */
public class MediaUrl {

    // Types that Android's video view plays
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_MP4 = 1;
    public static final int TYPE_3GP = 2;
    public static final int TYPE_WEBM = 3;
    // VPAID JavaScript, set by VastParser
    public static final int TYPE_VPAID = 6;

    private final String url;
    private int type;

    public MediaUrl(String url) {
        this.url = url;
        String path = url.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".mp4")) {
            type = TYPE_MP4;
        } else if (path.endsWith(".3gp")) {
            type = TYPE_3GP;
        } else if (path.endsWith(".webm")) {
            type = TYPE_WEBM;
        } else {
            type = TYPE_UNKNOWN;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * An override such as TYPE_VPAID makes isPlayable false, whatever the extension said.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isPlayable() {
        return type == TYPE_MP4 || type == TYPE_3GP || type == TYPE_WEBM;
    }
}
