package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmsPushListenerTest {

  @Test
  public void selfSentRegistrationSmsReachesTheCallback() throws Exception {
    System.setProperty("MSISDN", "+15550001");
    System.setProperty("IMSI", "001010123456789");
    RecordStoreTest.setUpDevice();
    final String[] result = new String[1];
    SmsCallback callback = new SmsCallback() {
      public synchronized void onCodeVerified(String code) {
        result[0] = code;
        notifyAll();
      }

      public synchronized void onCodeMismatch() {
        result[0] = "send failed";
        notifyAll();
      }
    };
    SmsPushListener listener = new SmsPushListener("16001", "16002");
    synchronized (callback) {
      // sent as "Register:4711" to sms://+15550001:16002, this device's own number
      listener.register("+15550001", "4711", callback);
      callback.wait(10000);
    }
    listener.closeConnection();
    assertEquals("4711", result[0]);
  }
}
