/*
 * Hashes text as UTF-8 with SHA-1 and returns the digest as lowercase hexadecimal.
 */
package org.velsarel.android.util;

import java.security.MessageDigest;

public class SHA1 {

  public static String sha1(String text) {
    StringBuilder hash = new StringBuilder();
    try {
      MessageDigest digester = MessageDigest.getInstance("SHA1");
      digester.update(text.getBytes("UTF-8"));
      byte[] digest = digester.digest();
      for(int i = 0; i < digest.length; i++) {
        // Masking with 0xFF makes the byte unsigned, and a single digit gets a leading zero, so
        // byte -1 becomes "ff" and 10 becomes "0a", giving 40 characters for the 20-byte digest.
        String s = Integer.toHexString(0xFF & digest[i]);
        if(s.length() == 1) {
          hash.append('0');
        }
        hash.append(s);
      }
    }
    catch(Exception e) {
      throw new RuntimeException("failed to hash text", e);
    }
    return hash.toString();
  }
}
