package com.google.ads;

/**
 * Stand-in for Google's AdMob request (the ad service is not rebuilt here).
 */
public class AdRequest {
}
