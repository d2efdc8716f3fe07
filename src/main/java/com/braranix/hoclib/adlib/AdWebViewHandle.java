package com.braranix.hoclib.adlib;

/**
 * The web view that a JS bridge belongs to.
 */
public interface AdWebViewHandle {
}
