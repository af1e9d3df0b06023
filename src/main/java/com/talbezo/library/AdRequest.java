/*
 * Ids come from one shared AtomicLong seeded with the clock when the class loads, so each new
 * request gets the next value and no two requests in one process share an id, even across threads.
 */
package com.talbezo.library;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One call to Talbezo.requestAd, with a new id each time.
 */
public class AdRequest {

    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    public final long id = lastId.incrementAndGet();

    public String publisherId = null;

    public double userLat = 0;
    public double userLng = 0;

    public TalbezoAdProperties adProperties = null;
}
