package com.brirator.nissaisyahINS;

/**
 * The tags read off a track's audio file.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
}
