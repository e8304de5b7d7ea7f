package com.brirator.nissaisyahINS;

/**
 * Listeners of the player's background work.
 */
final class Listeners {
    interface ResultListener {
        /**
         * TrackLoader passes its negative ERROR_ codes here.
         */
        void onError(String fileName, int errno);

        void onResult(LoadResult loadResult);
    }
}
