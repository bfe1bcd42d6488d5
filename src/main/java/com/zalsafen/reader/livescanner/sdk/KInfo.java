package com.zalsafen.reader.livescanner.sdk;

/**
 * Additional information about a recognition response. No caller reads any of it yet.
 */
public class KInfo {
}
