// Part of the update stand-in (see UpdateServer): under Robolectric the platform's APK signature check reads the APK
// through a memory-mapped DirectByteBuffer that this JVM does not let framework code build. This shadow reads the same
// range of the file into a heap buffer and feeds it to the digester, so the rest of the check runs as on a phone.
package com.gardato.arnavisensorconfigurator.stubs.update;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  @RealObject private Object realObject;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
    FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
    long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition");
    ByteBuffer buffer = ByteBuffer.allocate(size);
    FileChannel channel = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, position + offset + buffer.position()) < 0) throw new IOException("Unexpected end of APK");
    }
    buffer.flip();
    Method consume = Class.forName("android.util.apk.DataDigester", false, realObject.getClass().getClassLoader())
        .getDeclaredMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    consume.invoke(digester, buffer);
  }
}
