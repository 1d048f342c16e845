package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.cldc.file.FileSystem;

import com.bridatix.app.SSM;
import com.bridatix.publics.BaseMidlet;

/**
 * A phone for the tests that run the client against the server replacement (stubserver.Main) on
 * this machine. Each phone loads the MIDlet's classes in a class loader of its own, so that it has
 * its own statics as a separate device would, with its own file system and the JAD properties of
 * src/main/jad/SSM.jad pointed at the server. The test sees it through PhoneApi.
 */
public class Phone implements PhoneApi {
  /** Port of the server's HTTP side. */
  static int httpPort;

  /** Starts the server replacement on free ports of 127.0.0.1. */
  static void startServer() throws Exception {
    httpPort = freePort();
    stubserver.Main.main(new String[] { "--http-port", String.valueOf(httpPort),
        "--msg-port", String.valueOf(freePort()), "--quiet" });
  }

  private static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** A phone whose user enters the number 1 (country) + national number, as the client sends them. */
  static PhoneApi start(String nationalNumber) throws Exception {
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    ClassLoader loader = new URLClassLoader(urls, Phone.class.getClassLoader()) {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class c = findLoadedClass(name);
          if (c == null && !name.startsWith("java.") && !name.equals(PhoneApi.class.getName())) {
            try {
              c = findClass(name);
            } catch (ClassNotFoundException e) {
              // from the JDK
            }
          }
          return c != null ? c : super.loadClass(name, resolve);
        }
      }
    };
    return (PhoneApi) loader.loadClass(Phone.class.getName()).getConstructor(String.class, String.class)
        .newInstance(nationalNumber, "127.0.0.1:" + httpPort);
  }

  // ---- the phone side, in the phone's own class loader ----

  private SsmImClient client;

  public Phone(String nationalNumber, String server) throws Exception {
    File fsRoot = Files.createTempDirectory("phone").toFile();
    new File(fsRoot, "c").mkdir();
    Map config = new HashMap();
    config.put("fsRoot", fsRoot.getPath());
    new FileSystem().registerImplementation(config);
    System.setProperty("fileconn.dir.private", "file:///c/");
    System.setProperty("pim.file", "stubs/pim-sample.vcf");
    final Properties jad = new Properties();
    FileInputStream in = new FileInputStream("src/main/jad/SSM.jad");
    jad.load(in);
    in.close();
    jad.setProperty("ssm-gld-server", server);
    jad.setProperty("ssm-gld-server2", server);
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { MicroEmulator.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getAppProperty") ? jad.getProperty((String) args[0]) : null;
          }
        }));
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    Object unsafe = field.get(null);
    Config.midlet = (BaseMidlet) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SSM.class);
    Config.scheduler = new TimerThread();
    Display3.setInstance(new EmoticonResources());
    ObjectFactory.setInstance(new StoreComponentFactory());
    SsmIm.getInstance().activate();
    client = ((Messenger) ObjectFactory.getBase(10012)).getClient();
    client.setCredentials("1", nationalNumber);
  }

  public String[] signIn() throws Exception {
    SsmIm.getInstance().requestSession();
    for (int i = 0; i < 300 && !client.isRunning(); i++) {
      Thread.sleep(100);
    }
    UserProfile account = client.account;
    return new String[] { client.isRunning() ? account.getCarrier() : "not signed in", account.getUid(),
        StringUtil.toHex(account.getBytesSetting(301, null), 0, 16) + StringUtil.toHex(account.getBytesSetting(302, null), 0, 16) };
  }

  public void signInAgain() {
    client.requestSync();
  }

  public String buddyName(String number) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings buddy = client.settings.findByName(number);
      if (buddy != null && buddy.isNotifyEnabled()) {
        return buddy.alias;
      }
      Thread.sleep(100);
    }
    return null;
  }

  public boolean send(String number, String text) throws Exception {
    AccountSettings contact = ChatUtil.getContact(client, number, null);
    ImChatData chat = client.store.findByContact(contact);
    if (chat == null) {
      chat = client.store.newRecord();
      chat.addAttendee(contact);
      client.store.saveOrUpdate(chat);
    }
    MessageDetails message = client.messageDao.findLast();
    message.setThreadId(chat.threadId);
    message.setBody(text);
    SsmIm.getInstance().dispatchMessage(chat, message, null);
    for (int i = 0; i < 300; i++) {
      if (((MessageStore) client.messageDao).getMessage(message.messageId).transitState == 1) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  public String lastMessageFrom(String number) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings contact = client.settings.findByName(number);
      ImChatData chat = contact == null ? null : client.store.findByContact(contact);
      MessageDetails last = chat == null ? null : ((MessageStore) client.messageDao).findMessage(chat.threadId);
      if (last != null && number.equals(last.sender)) {
        return last.getBodyText(false);
      }
      Thread.sleep(100);
    }
    return null;
  }
}
