package com.brirator.nissaisyahINS;

import android.media.MediaPlayer;

// SKELETON: to be written for real
final class LoadResult {
    MediaPlayer player;
}
