/*
 * Checks that SHA1.sha1 returns the digest of "abc" as forty lowercase hexadecimal characters.
 */
package org.velsarel.android;

import org.junit.Test;
import org.velsarel.android.util.SHA1;

import static org.junit.Assert.assertEquals;

public class SHA1Test {

  @Test
  public void sha1IsLowercaseHex() {
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.sha1("abc"));
  }
}
