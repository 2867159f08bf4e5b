package org.velsarel.android.util;

public class Text {

  private Text() {

  }

  /**
   * Returns s without its leading whitespace.
   */
  public static String trimLeft(String s) {
    int i = 0;
    while(i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    return s.substring(i);
  }
}
