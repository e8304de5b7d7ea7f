package com.brirator.nissaisyahINS;

// SKELETON: to be written for real
final class TrackLoader {
}
