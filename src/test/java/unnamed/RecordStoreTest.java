/*
 * Checks that FileRecordStore keeps records across a commit and a reopen. The test first points
 * MicroEmulator's JSR-75 file connection at a temporary folder and sets the shared Config fields.
 * It then adds, grows, deletes and commits records, reopens the store and reads them back. It also
 * checks that record ids keep counting after a deletion, and that rewriting one record leaves the
 * records stored after it intact.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.cldc.file.FileSystem;

import com.bridatix.app.SSM;
import com.bridatix.publics.BaseMidlet;

public class RecordStoreTest {

  /**
   * MicroEmulator's JSR-75 file system over a temporary folder with the root "c/", no JAD
   * properties, and a midlet object for the store directory's name, as on the device.
   */
  static void setUpDevice() throws Exception {
    File fsRoot = Files.createTempDirectory("fs").toFile();
    new File(fsRoot, "c").mkdir();
    Map config = new HashMap();
    config.put("fsRoot", fsRoot.getPath());
    new FileSystem().registerImplementation(config);
    System.setProperty("fileconn.dir.private", "file:///c/");
    MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
        new Class[] { MicroEmulator.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return null;
          }
        }));
    // Unsafe.allocateInstance builds the SSM object without running any of its constructors, so
    // Config.midlet is set without starting the midlet.
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    Object unsafe = field.get(null);
    Config.midlet = (BaseMidlet)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SSM.class);
    Config.scheduler = new TimerThread();
  }

  @Test
  public void recordsSurviveCloseAndReopen() throws Exception {
    setUpDevice();
    byte[] large = new byte[5000];
    for (int i = 0; i < large.length; i++) {
      // i * 31 cast to a byte gives a pattern that is not a plain count; for example, i = 9 gives
      // 279, which is stored as 23.
      large[i] = (byte)(i * 31);
    }

    FileRecordStore store = FileRecordStore.openStore("teststore", true);
    int first = store.addRecord("first".getBytes(), 0, 5);
    int second = store.addRecord(large, 0, large.length);
    int third = store.addRecord("third".getBytes(), 0, 5);
    // The 13-byte value replaces a 5-byte one, so the first record grows by 8 bytes before the
    // commit.
    store.setRecord(first, "FIRST, longer".getBytes(), 0, 13);
    store.deleteRecord(third);
    store.commitStore();

    FileRecordStore reopened = FileRecordStore.openStore("teststore", false);
    assertEquals(2, reopened.getNumRecords());
    assertArrayEquals("FIRST, longer".getBytes(), reopened.readRecord(first));
    assertArrayEquals(large, reopened.readRecord(second));
    // The deleted id is not handed out again: the new record gets the id after the third.
    assertEquals(third + 1, reopened.addRecord("fourth".getBytes(), 0, 6));
    reopened.commitStore();
    // a change in the middle of the file leaves what follows it
    reopened = FileRecordStore.openStore("teststore", false);
    reopened.setRecord(first, "FIRST, LONGER".getBytes(), 0, 13);
    reopened.commitStore();
    reopened = FileRecordStore.openStore("teststore", false);
    assertArrayEquals(large, reopened.readRecord(second));
    assertArrayEquals("fourth".getBytes(), reopened.readRecord(third + 1));
  }
}
