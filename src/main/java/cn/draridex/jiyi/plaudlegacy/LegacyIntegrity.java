/*
 * Compares two files by exact byte length and SHA-256 digest. Each file is streamed in 64 KiB
 * blocks, so large recordings never need to fit in memory.
 */
package cn.draridex.jiyi.plaudlegacy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class LegacyIntegrity {
  private LegacyIntegrity(){}

  public static byte[] sha256(File file) throws IOException {
    try {
      MessageDigest d=MessageDigest.getInstance("SHA-256");
      try(InputStream in=new BufferedInputStream(new FileInputStream(file))){
        byte[] b=new byte[65536];int n;while((n=in.read(b))>=0)if(n>0)d.update(b,0,n);
      }
      return d.digest();
    } catch(NoSuchAlgorithmException error){throw new IllegalStateException(error);}
  }

  public static boolean matches(File first,File second,long expectedBytes) throws IOException {
    // A nonpositive expected size always fails, and the length checks short-circuit before any
    // hashing.
    return expectedBytes>0&&first.length()==expectedBytes&&second.length()==expectedBytes&&MessageDigest.isEqual(sha256(first),sha256(second));
  }
}
