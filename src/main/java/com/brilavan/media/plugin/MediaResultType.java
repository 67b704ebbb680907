/*
 * Three bare constants, with no data or methods of their own.
 */
package com.brilavan.media.plugin;

/**
 * How an image comes back to the web layer: base64String, webPath or dataUrl.
 */
public enum MediaResultType {
    BASE64,
    URI,
    DATAURL
}
