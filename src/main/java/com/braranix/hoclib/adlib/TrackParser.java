/*
 * Logs a tracking response's text and returns that same text as the parse result.
 */
package com.braranix.hoclib.adlib;

import com.braranix.hoclib.adlib.utils.Logger;

public final class TrackParser extends JsonHelper<String> {

  @Override
  public Object parse(Object response) {
    Logger.log("TrackParser", response.toString());
    return response.toString();
  }
}
