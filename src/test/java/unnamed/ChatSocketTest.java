/*
 * Each test calls sendMessage to build a client with account settings, fresh stores and a proxy
 * listener, and to queue a SendMessageCommand. It then accepts the client's connection on a local
 * server socket. The test reads encrypted client frames with readFrame and builds protobuf-encoded
 * replies with varint and field. It sends those replies with writeFrame, which checks how the
 * client continues. A chat that already has a session id starts with a join frame, and one without
 * starts with an init frame. close tears down the reader and the sockets after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chat message goes through SendMessageCommand and MessagingConnection to a socket on this
 * machine; the test reads the frames there and answers as the messaging server does.
 */
public class ChatSocketTest {
  /**
   * 36 characters, filling header bytes 0 to 35 of every frame in both directions.
   */
  private static final String UID = "0123456789abcdef0123456789abcdef0123";
  /**
   * 16 bytes, so AES-128. It is stored as setting 301 and used by readFrame to decrypt.
   */
  private static final byte[] KEY = "0123456789abcdef".getBytes();
  private static final byte[] IV = "fedcba9876543210".getBytes();

  private ServerSocket server;
  private Socket socket;
  private SsmImClient client;
  private ImChatData chat;
  private MessageDetails stored;
  /**
   * Filled from the listener proxy, which may run on another thread, and polled by the test with a
   * timeout. Each entry holds the callback name and its second argument.
   */
  private final LinkedBlockingQueue<Object[]> transfers = new LinkedBlockingQueue<Object[]>();

  @BeforeClass
  public static void setUpDevice() throws Exception {
    RecordStoreTest.setUpDevice();
  }

  private void sendMessage(String sessionId) throws Exception {
    // Port 0 lets the system pick a free port, which setServer below points the chat at.
    server = new ServerSocket(0);
    client = new SsmImClient();
    client.start();
    client.account.setUid(UID);
    client.account.setImei("351234567890123");
    client.account.setCarrier("15550001");
    client.account.setBytesSetting(301, KEY);
    client.account.setBytesSetting(302, IV);
    // Store names carry the session id, so the two tests use different names.
    client.store = new ChatDatabase("chats" + sessionId, null);
    MessageStore messages = new MessageStore("msgs" + sessionId, null);
    messages.openAll();
    client.messageDao = messages;
    client.uiHandler = new LoggingListener(client);
    // The proxy answers every listener call. handleTransfer calls are queued, methods returning
    // boolean get false, and all others get null.
    client.uiHandler.delegate = (ChatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { ChatEventListener.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().startsWith("handleTransfer")) {
              transfers.add(new Object[] { method.getName(), args[1] });
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
    AccountSettings peer = new AccountSettings();
    peer.setFallbackName("15550002");
    chat = client.store.newRecord();
    chat.addAttendee(peer);
    chat.setServer("localhost", server.getLocalPort());
    chat.setChatId(sessionId);
    client.store.saveOrUpdate(chat);
    stored = messages.findLast();
    stored.setThreadId(chat.threadId);
    stored.setBody("hello");
    stored.setTransitState((byte) 0);
    messages.save(stored);
    client.addCommand(new SendMessageCommand(client, chat, stored, null));
    // Set before accept, so a client that never connects fails the test after 10 s instead of
    // blocking forever.
    server.setSoTimeout(10000);
    socket = server.accept();
    socket.setSoTimeout(10000);
  }

  @After
  public void close() throws Exception {
    // These guards cover a sendMessage that stopped before creating the client or accepting the
    // socket.
    if (client != null) {
      client.messagingReader.disconnect();
    }
    if (socket != null) {
      socket.close();
    }
    server.close();
  }

  /** Reads one client frame: the 40-byte header (UID, flags, type, length), then the AES body. */
  private byte[] readFrame(int type) throws Exception {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    byte[] header = new byte[40];
    in.readFully(header);
    assertEquals(UID, new String(header, 0, 36, "UTF-8"));
    // Client frames carry flags 0, with an encrypted body; writeFrame sends 1.
    assertEquals(0, header[36]);
    assertEquals(type, header[37]);
    // The length is big-endian unsigned 16-bit. For example, 0x01 0x20 gives 288, and the masks
    // stop bytes above 127 from going negative.
    byte[] body = new byte[((header[38] & 0xff) << 8) | (header[39] & 0xff)];
    in.readFully(body);
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
    // doFinal also strips the PKCS5 padding, leaving the plain protobuf message.
    return aes.doFinal(body);
  }

  /** Writes a server frame with flags bit 0 set: the body is not encrypted. */
  private void writeFrame(int type, byte[] body) throws Exception {
    OutputStream out = socket.getOutputStream();
    out.write(UID.getBytes("UTF-8"));
    // The (byte) casts keep 8 bits each, so the two length bytes carry the length modulo 65536.
    out.write(new byte[] { 1, (byte) type, (byte) (body.length >> 8), (byte) body.length });
    out.write(body);
    out.flush();
  }

  /**
   * Protobuf base-128 varint: seven bits per byte, lowest group first, with the high bit set on
   * every byte but the last. For example, 300 becomes 0xAC 0x02.
   */
  private static void varint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7fL) != 0) {
      out.write((int) (value & 0x7f) | 0x80);
      value >>>= 7;
    }
    out.write((int) value);
  }

  /**
   * Wire type 0 field. Field 1 with value 1000 encodes as 08 E8 07.
   */
  private static void field(ByteArrayOutputStream out, int number, long value) {
    varint(out, number << 3);
    varint(out, value);
  }

  /**
   * Wire type 2 field: the tag, the byte count, then the bytes. Field 9 holding "hello" gives 4A
   * 05 h e l l o, the pattern the tests search for.
   */
  private static void field(ByteArrayOutputStream out, int number, byte[] value) {
    varint(out, (number << 3) | 2);
    varint(out, value.length);
    out.write(value, 0, value.length);
  }

  /**
   * The body must open with field 1 as a varint (tag 0x08). Groups are decoded until one lacks the
   * continuation bit, and the value is the id that replies echo back.
   */
  private static long msgId(byte[] body) {
    assertEquals(0x08, body[0]);
    long value = 0;
    for (int i = 1, shift = 0; ; i++, shift += 7) {
      value |= (long) (body[i] & 0x7f) << shift;
      if ((body[i] & 0x80) == 0) {
        return value;
      }
    }
  }

  /**
   * A nested message whose field 1 is 1000, embedded as the result field of both replies.
   */
  private static byte[] result1000() {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    field(result, 1, 1000);
    return result.toByteArray();
  }

  /**
   * Tries every start offset. An empty part matches at once.
   */
  private static boolean contains(byte[] data, byte[] part) {
    for (int i = 0; i + part.length <= data.length; i++) {
      if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void chatRequestOnAnOpenSessionFollowsTheJoinReply() throws Exception {
    sendMessage("s-1");
    // With a session id set, type 2 comes first. The test answers with type 3, echoing its id, and
    // only then does the type 4 chat request arrive.
    byte[] join = readFrame(2);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    field(reply, 1, msgId(join));
    field(reply, 2, result1000());
    writeFrame(3, reply.toByteArray());

    byte[] body = readFrame(4);
    ChatRequest expected = new ChatRequest(chat.threadId);
    // The unique id is read back from the stored message's subject, parsed as a decimal number.
    expected.uniqueId = Long.parseLong(client.messageDao.findById(stored.messageId).subject);
    expected.sessionId = "s-1";
    expected.sender = "15550001";
    expected.addReceiver("15550002");
    expected.uid = UID;
    expected.imei = "351234567890123";
    expected.chatMsg = "hello";
    ProtoOutputStream out = new ProtoOutputStream();
    expected.writeTo(out);
    // Compares against ChatRequest's own encoding, so field order and every value must match byte
    // for byte.
    assertArrayEquals(Arrays.copyOf(out.getBuffer(), out.getCount()), body);
    assertEquals(expected.uniqueId, msgId(body));
    assertTrue(contains(body, new byte[] { 0x4a, 5, 'h', 'e', 'l', 'l', 'o' }));
  }

  @Test
  public void initChatReplyFrameOpensTheSessionAndReportsTheMessageSent() throws Exception {
    // An empty session id makes the client open with an init frame of type 0 instead of a join.
    sendMessage("");
    byte[] init = readFrame(0);
    assertTrue(contains(init, new byte[] { 0x4a, 5, 'h', 'e', 'l', 'l', 'o' }));
    ByteArrayOutputStream serverInfo = new ByteArrayOutputStream();
    field(serverInfo, 1, "localhost".getBytes("UTF-8"));
    field(serverInfo, 2, server.getLocalPort());
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    field(reply, 1, msgId(init));
    field(reply, 2, "sess-9".getBytes("UTF-8"));
    field(reply, 3, 1234567L);
    field(reply, 4, serverInfo.toByteArray());
    field(reply, 5, result1000());
    writeFrame(1, reply.toByteArray());

    // The reply is handled off the test thread, so the test waits up to 10 s for the transfer
    // callback.
    Object[] transfer = transfers.poll(10, TimeUnit.SECONDS);
    assertNotNull("no transfer reported", transfer);
    assertEquals("handleTransfer", transfer[0]);
    assertEquals(stored.messageId, ((MessageDetails) transfer[1]).messageId);
    // The stored chat now holds the session id and port taken from the reply's fields 2 and 4.
    ImChatData updated = client.store.getById(chat.threadId);
    assertEquals("sess-9", updated.chatId);
    assertEquals(server.getLocalPort(), updated.serverPort);
  }
}
