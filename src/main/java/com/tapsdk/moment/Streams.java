/*
 * Moves stream contents for callers in this package: copy pumps bytes from input to output in 16
 * KiB chunks until end of stream and closes neither stream, while read decodes a whole stream into
 * a String with the platform default charset and then passes both wrappers to Utils.closeQuietly.
 */
package com.tapsdk.moment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Streams {

  private static final String ERR_MSG_STREAM_NULL = "Stream must not be null.";

  public static void copy(InputStream input, OutputStream output) throws IOException {
    final int BUFFER_SIZE = 1024 * 16;
    byte[] buffer = new byte[BUFFER_SIZE];
    while (true) {
      // read may return fewer bytes than the buffer holds, so only byteCount bytes are written; -1
      // ends the loop.
      int byteCount = input.read(buffer);
      if (byteCount == -1) {
        break;
      }
      output.write(buffer, 0, byteCount);
    }
  }

  public static String read(InputStream stream) throws IOException {
    BufferedInputStream in = null;
    InputStreamReader reader = null;
    try {
      in = new BufferedInputStream(stream);
      reader = new InputStreamReader(in);
      StringBuilder builder = new StringBuilder();
      int length;
      char[] buffer = new char[2048];
      while ((length = reader.read(buffer)) != -1) {
        builder.append(buffer, 0, length);
      }
      return builder.toString();
    } finally {
      Utils.closeQuietly(in);
      Utils.closeQuietly(reader);
    }
  }
}
