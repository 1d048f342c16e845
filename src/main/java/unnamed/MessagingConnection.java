/*
 * Keeps one socket to a messaging server: a worker thread reads framed replies while callers send
 * requests. Each frame is a UidRecord header with a type byte and body length, then a protobuf
 * body that is padded and block-encrypted when message crypto is on. Sent SequencedEntry commands
 * wait in a pending list until a reply of matching type and id arrives, or get an error when the
 * socket closes. socketLock guards socket, streams, server and session, and signals pass control
 * between the reader, connect and waiters. A transition state lets events 42, 43 and 46 abort a
 * connect in progress, and an idle task drops sockets whose chat is no longer current.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class MessagingConnection extends PausableWorkerThread implements AppEventHandler {
    private SsmImClient host = null;
    private SocketConnection socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Guards socket, streams, server, session and the reading flag; the reader thread, connect,
     * closeSocket and waitForSession all take it.
     */
    private Lock socketLock = new Lock("MessagingConnection.m_socketLock", false);
    /**
     * Guards transState only; closeSocket and connect take it while holding socketLock, so it must
     * never be held while taking socketLock.
     */
    private Lock transitionLock = new Lock("MessagingConnection.m_transitionStateLock", false);
    /**
     * Wakes the reader thread when connect has opened a socket, or on pause.
     */
    private Signal readSignal = new Signal("MessagingConnection.m_readSignal");
    /**
     * Signalled whenever the reader clears reading, so connect can wait before replacing the
     * streams.
     */
    private Signal readWaitingSignal = new Signal("MessagingConnection.m_readWaitingSignal");
    /**
     * Wakes waitForSession when updateSession stores a session or closeSocket drops the socket.
     */
    private Signal writeSignal = new Signal("MessagingConnection.m_writeSignal");
    /**
     * Signalled when a reply is matched or the pending list is flushed on close; awaitUnreplied
     * waits on it.
     */
    private Signal unrepliedSignal = new Signal("MessagingConnection.m_unrepliedSignal");
    /**
     * True while the reader thread does blocking reads outside socketLock; set and cleared only
     * under socketLock.
     */
    private boolean reading = false;
    private MessageServerInfo server = null;
    /**
     * Reset to null on each connect and set by updateSession; waitForSession blocks while it is
     * null.
     */
    private ResultMessage session = null;
    /**
     * A header buffer reused by every sendMessage call.
     */
    private UidRecord header = new UidRecord();
    /**
     * SequencedEntry commands sent and still awaiting a reply, in send order; guarded by
     * unrepliedLock.
     */
    private Vector unrepliedMessages = new Vector();
    private Lock unrepliedLock = new Lock("MessagingConnection.m_unrepliedMessageLock", false);
    /**
     * 0 idle, 1 connecting, 2 closing, 3 an event arrived during connecting, which makes connect
     * throw away its new socket.
     */
    private int transState = 0;
    /**
     * Reader progress, read only by describeState.
     */
    private int threadState = -1;
    /**
     * Runs after the scheduled delay: it closes the socket when the server's chat id (0 when no
     * server is set) differs from host.currentMessageId, and otherwise reschedules itself, so an
     * idle connection on the current chat stays open.
     */
    private Runnable idleTimeoutTask = new Runnable() {
        @Override
		public void run() {
            long chatId = 0;
            if (MessagingConnection.getServer(MessagingConnection.this) != null)
                chatId = MessagingConnection.getServer(MessagingConnection.this).chatId;
            if (chatId != MessagingConnection.getHost(MessagingConnection.this).currentMessageId) {
                Log.write("Closing connection after idle timeout");
                disconnect();
            } else {
                MessagingConnection.triggerIdleCheck(MessagingConnection.this);
            }
        }
    };

    public final String describeState() {
        switch (threadState) {
        case -1:
            return "Not started.";
        case 0:
            return "Looping.";
        case 1:
            return "Waiting for socket.";
        case 2:
            return "Blocking read header.";
        case 3:
            return "Reading message";
        case 4:
            return "Adding message to queue.";
        case 5:
            return "Thread ENDED!";
        }
        return "UNKNOWN STATE";
    }

    /**
     * Events 42, 43 and 46 close the connection unless a transition is in progress. While
     * connecting (1) the state becomes 3 so connect drops its own new socket; while closing (2) or
     * already marked (3) nothing more is done. transitionLock is released before disconnect,
     * because closeSocket takes socketLock and then transitionLock.
     */
    @Override
	public final void handle(AppEvent appEvent) {
        switch (appEvent.type) {
        case 43:
        case 46:
        case 42:
            transitionLock.lock();
            try {
                Log.write(new StringBuffer("MessagingConnection transition:").append(transState).toString());
                if (transState == 1) {
                    Log.write("MessagingConnection set transState:3");
                    transState = 3;
                    return;
                }
                if (transState == 2 || transState == 3)
                    return;
            } finally {
                transitionLock.unlock();
            }
            disconnect();
            break;
        }
    }

    /**
     * Subscribes to events 42, 43 and 46 so that handle can react to them.
     */
    public MessagingConnection(SsmImClient host) {
        super("MessagingConnection READ");
        this.stopRequested = false;
        this.host = host;
        EventQueue.subscribe(this, 43, null);
        EventQueue.subscribe(this, 46, null);
        EventQueue.subscribe(this, 42, null);
    }

    /**
     * Reader loop: each pass calls awaitResume and skips the pass when it returns false, then
     * waits under socketLock for a socket. It releases the lock for the blocking reads so that
     * senders and closeSocket are not held up, and retakes it in finally to clear reading and wake
     * connect.
     */
    @Override
	public final void execute() {
        UidRecord record = new UidRecord();
        while (!isFinished()) {
            threadState = 0;
            if (!awaitResume())
                continue;
            socketLock.lock();
            try {
                if (socket == null || inputStream == null) {
                    Log.write("Waiting for socket.");
                    threadState = 1;
                    reading = false;
                    readWaitingSignal.notifyWaiters();
                    // The continue runs the outer finally, which unlocks socketLock, so each pass
                    // takes the lock afresh.
                    readSignal.awaitLock(socketLock);
                    continue;
                }
                reading = true;
                socketLock.unlock();
                try {
                    int read = 0;
                    int zeroLoops = 0;
                    int toRead = record.getHeaderSize();
                    threadState = 2;
                    Log.write("Entering Blocking Read");
                    int read_ = 0;
                    // Reads exactly the header size into record.data at its data offset. A read
                    // that returns 0 or -1 is tolerated once, but a second one in a row aborts.
                    // Example: with a header size of 8, reads of 5 then 3 finish; 5, -1, -1
                    // throws.
                    while (read < toRead && inputStream != null)
                        if ((read_ = inputStream.read(record.data, read + record.getDataOffset(), toRead - read)) > 0) {
                            read += read_;
                            zeroLoops = 0;
                        } else if (++zeroLoops > 1)
                            throw new IOException("Received multiple EOF(-1) during InputStream read.");
                    // Schedules the idle check again after the header and again after the message.
                    MessagingConnection.triggerIdleCheck(this);
                    threadState = 3;
                    Log.write("Header has been read, reading message...");
                    readMessage(record);
                    MessagingConnection.triggerIdleCheck(this);
                    continue;
                } catch (Throwable ex) {
                    if (!(ex instanceof InterruptedIOException))
                        Log.writeError("Exception during read", ex);
                    else
                        Log.write("InterruptedIOException received.");
                    closeSocket(true);
                    continue;
                } finally {
                    // Relocks so the outer finally's unlock stays balanced on every path out of
                    // the read, and so reading flips back under the lock.
                    socketLock.lock();
                    reading = false;
                    readWaitingSignal.notifyWaiters();
                }
            } finally {
                socketLock.unlock();
                threadState = 0;
            }
        }
        threadState = 5;
    }

    /**
     * Picks a reply class from the header's type byte and parses its body from the stream.
     * Commands are paired with the pending request they answer, and the result goes to the host.
     * For unknown types the body is skipped so the next header starts on the right byte.
     */
    private void readMessage(UidRecord record) throws IOException {
        BaseRecord message = null;
        switch (record.getStatusByte()) {
        case 1:
            message = new InitChatReply();
            break;

        case 3:
            message = new AllowChatReply();
            break;

        case 5:
            message = new ChatReply();
            break;

        case 6:
            message = new DeliveryChat();
            break;

        case 9:
            message = new EndChatReply();
            break;

        case 10:
            message = new AnswerBackMessage();
            break;

        case 13:
            message = new InviteChatReply();
            break;

        case 14:
            message = new DisconnectRequest();
            break;

        case 16:
            message = new AnnounceChangeMessage();
            break;

        case 23:
            message = new InvalidUserReply();
            break;
        }
        if (message != null) {
            // Tags the message with the address, port and chat id of the server it came from.
            message.init(server.getAddress(), server.getPort(), server.chatId);
            int dataToRead = record.getCountValue();
            ProtoBufInputStream pbisIn = null;
            // The body is decrypted only when crypto is on and record.isValid() is true; otherwise
            // the protobuf reader gets the raw stream and the body length from the header.
            if (ProvisioningManager.isMsgCryptoEnabled() && record.isValid()) {
                pbisIn = openDecryptedStream(inputStream, dataToRead);
            } else {
                pbisIn = new ProtoBufInputStream(inputStream, dataToRead);
            }
            try {
                message.readFrom(pbisIn);
                Log.write(new StringBuffer("R: ").append(message).toString());
                if (message instanceof BaseCommand) {
                    unrepliedLock.lock();
                    try {
                        BaseCommand command = (BaseCommand) message;
                        int size = unrepliedMessages.size();
                        SequencedEntry cmd = null;
                        // Takes the first pending command whose type equals the reply's status and
                        // whose id equals the reply's msgId; a msgId of 0 or less matches any
                        // pending command of that type. The match is linked as command.owner and
                        // removed from the list.
                        for (int i = 0; i < size; i++) {
                            cmd = (SequencedEntry) unrepliedMessages.elementAt(i);
                            if (cmd.getMessageType() == command.getStatus()
                                    && (command.msgId <= 0L || cmd.uniqueId == command.msgId)) {
                                command.owner = cmd;
                                unrepliedMessages.removeElementAt(i);
                                break;
                            }
                        }

                        // Waiters are woken even when nothing matched, and awaitUnreplied then
                        // rechecks the count.
                        unrepliedSignal.notifyWaiters();
                    } finally {
                        unrepliedLock.unlock();
                    }
                }
                threadState = 4;
                boolean invalidatePush = false;
                // An invalid-user result sends control to a new login instead of the response
                // queue. A wrong or missing cipher key stores the current time in setting 304 and
                // flushes the settings.
                if (message instanceof BaseCommand) {
                    int resultCode = ((BaseCommand) message).result.getResultCode();
                    invalidatePush = resultCode == ResultCode.AUTH_INVALID_USER;
                    if (resultCode == ResultCode.AUTH_CIPHER_KEY_IS_WRONG || resultCode == ResultCode.AUTH_CIPHER_KEY_NOT_EXIST) {
                        host.account.setLongSetting(304, ServiceLocator.getInstance().currentTime());
                        host.account.flushSettings();
                    }
                }
                // When record.isLocked() is true a LoginTask is queued as well, in place of
                // delivering the message.
                if (!record.isLocked() && !invalidatePush) {
                    host.addResponse(message);
                } else {
                    host.addCommand(new LoginTask(host, false));
                }
            } catch (MessagingIOException ex) {
                Log.writeError(new StringBuffer("Received bad protobuf message: ").append(message).toString(), ex);
            }
            // Drains body bytes the parser left unread, stopping at end of stream, so the next
            // header read starts on a frame boundary.
            for (int dataRead = 0; pbisIn.available() > 0 && dataRead >= 0;)
                dataRead = pbisIn.read();

        } else {
            // For an unknown type the whole body length is skipped. A skip returning 0 or less
            // throws, so the reader closes the socket instead of looping.
            long bytesToSkip = record.getCountValue();
            Log.write(new StringBuffer("Received unknown message type:").append(record.getStatusByte())
                    .append(" length:").append(bytesToSkip).toString());
            long skipNumber = 0L;
            while (skipNumber >= 0L && bytesToSkip > 0L)
                if ((skipNumber = inputStream.skip(bytesToSkip)) > 0L)
                    bytesToSkip -= skipNumber;
                else if (skipNumber <= 0L)
                    throw new IOException("Unexpected EOF while skipping unknown message.");
        }
    }

    /**
     * Reads exactly encryptedLen bytes, decrypts them block by block with CbcBlockCipher using the
     * key and IV from settings 301 and 302, then checks and strips the padding. Other failures are
     * rethrown as IOException with the same message.
     */
    private ByteInputStream readDecrypted(InputStream sourceStream, int encryptedLen) throws IOException {
        CbcBlockCipher cipher = null;
        try {
            if (encryptedLen < 0)
                throw new IOException("Invalid encrypted data length.");
            // Example: a 10000-byte body goes through a 4096-byte buffer, with requests of 4096,
            // 4096 and 1808 bytes (fewer if read returns less).
            int chunkSize = Math.min(encryptedLen, 4096);
            ExposedByteArrayStream encrypted = new ExposedByteArrayStream(chunkSize);
            byte chunk[] = new byte[chunkSize];
            int totalRead = 0;
            for (int amountRead = 0; totalRead < encryptedLen;)
                if ((amountRead = sourceStream.read(chunk, 0, Math.min(chunk.length, encryptedLen - totalRead))) >= 0) {
                    encrypted.write(chunk, 0, amountRead);
                    totalRead += amountRead;
                } else
                    throw new IOException("Unexpected EOF while reading encrypted data.");
            encrypted.close();
            byte encryptedData[] = encrypted.getBuffer();

            cipher = new CbcBlockCipher(new BlockCipher());
            byte[] key = host.account.getBytesSetting(301, (byte[]) null);
            byte[] iv = host.account.getBytesSetting(302, (byte[]) null);
            BytePayload keyParam = new BytePayload(key);
            ByteChunk ivParam = new ByteChunk(keyParam, iv);
            cipher.init(false, ivParam);
            int blockSize = cipher.getOutputSize();
            byte blockBuffer[] = new byte[blockSize];
            ExposedByteArrayStream bs = new ExposedByteArrayStream(encryptedLen);
            // Advances by the byte count processBlock reports; a negative return ends the loop
            // early.
            for (totalRead = 0; totalRead < encryptedLen;) {
                int processed = cipher.processBlock(encryptedData, totalRead, blockBuffer, 0);
                if (processed > 0) {
                    bs.write(blockBuffer, 0, processed);
                    totalRead += processed;
                } else if (processed < 0)
                    break;
            }

            bs.close();
            byte decryptedCopy[] = bs.getBuffer();
            int decryptedLen = bs.getLength();
            // the last byte holds the pad length; every pad byte must repeat it
            byte lastByte = decryptedCopy[decryptedLen - 1];
            int padLen = lastByte & 0xff;
            // Example: with a block size of 16, 32 decrypted bytes ending in five 0x05 bytes give
            // 27 data bytes; a last byte of 17 is rejected.
            if (padLen > blockSize)
                throw new IOException("Invalid padding on decrypted bytes");
            int dataLen = decryptedLen - padLen;
            for (int i = bs.getLength() - 1; i >= dataLen; i--)
                if ((decryptedCopy[i] & 0xff) != padLen)
                    throw new IOException("Invalid padding on decrypted bytes");

            // The stream covers only the data bytes, so the protobuf parser never sees the
            // padding.
            return new ByteInputStream(decryptedCopy, 0, dataLen);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The reader's length is the decrypted data length, not the encrypted body length taken from
     * the header.
     */
    private ProtoBufInputStream openDecryptedStream(InputStream sourceStream, int encryptedLen) throws IOException {
        ByteArrayInputStream bais = readDecrypted(sourceStream, encryptedLen);
        return new ProtoBufInputStream(bais, bais.available());
    }

    /**
     * Switches to newServer when it differs from the current server or when there is no socket. It
     * waits until every pending command is answered, closes the old socket, stores the server and
     * connects. Then it sends the server's own message if it has a display name. It returns
     * whether a switch happened, and connect failures surface as AppException.
     */
    public final boolean setServer(MessageServerInfo newServer) throws AppException {
        boolean serverChanged = false;
        socketLock.lock();
        try {
            // after a failed connect the server stays set without a socket: connect again
            if (!newServer.equals(server) || socket == null) {
                serverChanged = true;
                Log.write((new StringBuffer("Setting Messaging Server: ")).append(newServer.getAddress()).append(':')
                        .append(newServer.getPort()).append(" chatID: ").append(newServer.chatId).toString());
            }
        } finally {
            socketLock.unlock();
        }
        if (serverChanged) {
            // Pending commands are awaited first because closeSocket would fail every one of them.
            awaitUnreplied();
            disconnect();
            socketLock.lock();
            try {
                server = newServer;
            } finally {
                socketLock.unlock();
            }
            connect();
            if (StringUtil.isNotEmpty(server.displayName))
                sendMessage(server.toMessage(host));
        }
        return serverChanged;
    }

    /**
     * Ignores an empty host or a non-positive port. When chatID matches the current server, it
     * moves that server to the new host and port and takes orgIpAddress as the display name if it
     * is given. The session is stored in either case and waitForSession is woken. The parameter
     * host shadows the client field.
     */
    public final void updateSession(String host, int port, String orgIpAddress, long chatID, ResultMessage state) {
        if (!StringUtil.isNotEmpty(host) || port <= 0)
            return;
        socketLock.lock();
        try {
            if (server != null && chatID == server.chatId) {
                server.setAddress(host);
                server.port = port;
                if (orgIpAddress != null)
                    server.setDisplayName(orgIpAddress);
            }
            session = state;
            writeSignal.notifyWaiters();
        } finally {
            socketLock.unlock();
        }
    }

    /**
     * Serializes msg, encrypts it when crypto is on, and writes the header plus body to the
     * socket. For commands (SequencedEntry) unrepliedLock is held across the write, and the
     * command is listed as pending only after a successful flush, so the reader cannot try to
     * match its reply before it is listed. Failures other than AppException become AppException
     * with code Integer.MAX_VALUE.
     */
    public final void sendMessage(Task msg) throws AppException {
        if (socket == null)
            throw new AppException(1, "Messaging Connection socket is not connected.");
        Log.write(new StringBuffer("S: ").append(msg).toString());
        boolean isCommand = msg instanceof SequencedEntry;
        if (isCommand)
            unrepliedLock.lock();
        try {
            ProtoOutputStream pbos = new ProtoOutputStream();
            msg.writeTo(pbos);
            if (ProvisioningManager.isMsgCryptoEnabled()) {
                // With crypto on, the header also carries the account uid.
                header.setUid(host.account.getUid());
                pbos = encrypt(pbos);
            }
            pbos.close();
            int encSize = pbos.getLength();
            header.setFlags(host.account.getFlags());
            header.setStatusByte(msg.getMessageType());
            // The count is the length after encryption, padding included, which is the body size
            // the reader uses.
            header.setCountValue(encSize);
            MessagingConnection.triggerIdleCheck(this);
            outputStream.write(header.data, header.getDataOffset(), header.getHeaderSize());
            outputStream.write(pbos.getBuffer(), 0, encSize);
            outputStream.flush();
            MessagingConnection.triggerIdleCheck(this);
            if (isCommand)
                unrepliedMessages.addElement(msg);
            Log.write("SENT OK");
        } catch (AppException ce) {
            throw ce;
        } catch (Exception e) {
            throw new AppException(Integer.MAX_VALUE, e);
        } finally {
            if (isCommand)
                unrepliedLock.unlock();
        }
    }

    /**
     * Pads data in place to a whole number of blocks, then encrypts it block by block into a new
     * stream with the key and IV from settings 301 and 302.
     */
    private ProtoOutputStream encrypt(ProtoOutputStream data) throws Exception {
        CbcBlockCipher cipher = new CbcBlockCipher(new BlockCipher());
        byte[] key = host.account.getBytesSetting(301, (byte[]) null);
        byte[] iv = host.account.getBytesSetting(302, (byte[]) null);
        BytePayload keyParam = new BytePayload(key);
        ByteChunk ivParam = new ByteChunk(keyParam, iv);
        cipher.init(true, ivParam);
        int blockSize = cipher.getOutputSize();
        int encSize = data.getLength();
        // pad to a whole number of blocks, each pad byte holding the pad length
        int modulo = encSize % blockSize;
        // Example: with a block size of 16, 37 bytes give a modulo of 5 and a padLen of 11, so 48
        // bytes. 32 bytes get a full extra block of sixteen bytes of value 16, which readDecrypted
        // accepts because it rejects only a pad longer than one block.
        int padLen = blockSize - modulo;
        for (int i = 0; i < padLen; i++)
            data.write(padLen);

        data.close();
        encSize = data.getLength();
        ProtoOutputStream pbos_ = new ProtoOutputStream(encSize);
        byte blockBuffer[] = new byte[blockSize];
        // A non-positive processBlock result stops the loop.
        for (int processed = 0; processed < encSize;) {
            int blocks = cipher.processBlock(data.getBuffer(), processed, blockBuffer, 0);
            if (blocks > 0) {
                pbos_.write(blockBuffer, 0, blocks);
                processed += blocks;
            } else {
                break;
            }
        }

        return pbos_;
    }

    /**
     * Blocks while a socket is open, no session has arrived and the server is still on chat id,
     * and returns as soon as any of these fails. socket is tested first; a non-null socket always
     * comes with a server set, because server is cleared only after the socket.
     */
    public final void waitForSession(long id) throws AppException {
        socketLock.lock();
        try {
            while (socket != null && session == null && server.chatId == id) {
                Log.write("waiting for session validation");
                writeSignal.awaitLock(socketLock);
            }
            Log.write(new StringBuffer("Done waiting for session validation. id: ").append(id).toString());
        } finally {
            socketLock.unlock();
        }
    }

    /**
     * Blocks until the pending list is empty, woken by each matched reply or by closeSocket
     * flushing the list.
     */
    private void awaitUnreplied() {
        unrepliedLock.lock();
        try {
            for (; unrepliedMessages.size() > 0; unrepliedSignal.awaitLock(unrepliedLock))
                ;
        } finally {
            unrepliedLock.unlock();
        }
    }

    /**
     * Wakes a reader that is waiting for a socket so it loops back to awaitResume.
     */
    public final void onPause() {
        readSignal.notifyWaiters();
    }

    /**
     * Opens a socket to server if none is open. Under socketLock it waits for the reader to clear
     * reading, marks the state as connecting, opens the streams, resets session and wakes the
     * reader. An unreachable provisioned default server loops again while
     * ProvisioningManager.nextMessageFallback returns true. Any other failure disconnects and
     * throws AppException.
     */
    private void connect() throws AppException {
        boolean cnResult = false;
        boolean failed = false;
        for (boolean tryTruncated = true; tryTruncated;) {
            tryTruncated = false;
            socketLock.lock();
            try {
                if (socket != null) {
                    // The continue still runs finally, which unlocks and resets transState; since
                    // tryTruncated is false the loop then ends.
                    continue;
                }
                ProvisioningManager.ensureProvisioned();
                while (reading) readWaitingSignal.awaitLock(socketLock);
                setTransState(1);
                try {
                    String url = buildUrl();
                    Log.write((new StringBuffer("Connecting to: ")).append(url).toString());
                    if (!ServiceLocator.getInstance().isNetworkAvailable()) {
                        throw new ConnectionNotFoundException("Device has no network available.");
                    }
                    // Mode 3 is read-write, and the last argument asks for timeout exceptions.
                    socket = (SocketConnection) Connector.open(url, 3, true);
                    inputStream = socket.openInputStream();
                    outputStream = socket.openOutputStream();
                    session = null;
                    readSignal.notifyWaiters();
                    cnResult = true;
                    Log.write("Connected!");
                    // The push handler is told only when this server's chat is the client's
                    // current one and a registration id exists.
                    if (host.currentMessageId == server.chatId && StringUtil.isNotEmpty(host.regId))
                        host.pushHandler.onConnected(server.chatId);
                    transitionLock.lock();
                    try {
                        // An event during connect set the state to 3. The exception falls into the
                        // generic catch, which marks the connect as failed so that finally
                        // disconnects the new socket.
                        if (transState == 3) {
                            Log.write("Terminating new connection due to pause/termination.");
                            throw new Exception("Terminating connection.");
                        }

                    } finally {
                        transitionLock.unlock();
                    }
                } catch (javax.microedition.io.ConnectionNotFoundException e) {
                    if (isSameServer()) {
                        tryTruncated = ProvisioningManager.nextMessageFallback();
                        if (!tryTruncated) {
                            failed = true;
                            throw new AppException(1, e);
                        }
                        continue;
                    }
                    // A non-default server that cannot be reached loses its address and port, and
                    // connect returns with no socket and no exception.
                    server.setAddress(null);
                    server.port = 0;
                } catch (Exception e) {
                    failed = true;
                    throw new AppException(Integer.MAX_VALUE, e);
                }
            } finally {
                socketLock.unlock();
                setTransState(0);
                // disconnect runs after socketLock is released, because closeSocket takes that
                // lock itself.
                if (failed)
                    disconnect();
            }
        }

        // The idle check starts only after a successful connect.
        if (cnResult)
            MessagingConnection.triggerIdleCheck(this);
    }

    /**
     * True when server's address (case-insensitive) and port equal the provisioned message port
     * and the host that orDefaultHost returns for null; only in that case are fallbacks tried.
     */
    private boolean isSameServer() {
        String addr = orDefaultHost(null);
        int port = orDefaultPort(-1);
        if (addr.equalsIgnoreCase(server.getAddress()) && server.getPort() == port)
            return true;
        else
            return false;
    }

    private void scheduleIdleCheck() {
        Config.scheduler.schedule(idleTimeoutTask, 60000L);
    }

    private String buildUrl() {
        String prefix = "socket://";
        if (server.getPort() == 443)
            prefix = "ssl://";
        return (new StringBuffer(String.valueOf(prefix))).append(server.getAddress()).append(':')
                .append(server.getPort()).toString();
    }

    public final void disconnect() {
        closeSocket(true);
    }

    private void setTransState(int newstate) {
        transitionLock.lock();
        try {
            Log.write(
                    (new StringBuffer("MessagingConnection set transState:")).append(newstate).toString());
            transState = newstate;
        } finally {
            transitionLock.unlock();
        }
    }

    /**
     * Under socketLock it closes the streams and the socket, logging close errors without
     * rethrowing them. It cancels the idle task, tells the push handler, clears server, wakes
     * session waiters and moves every pending command out of the list. Their onError callbacks run
     * after both locks are released. With no socket it only resets transState.
     */
    private void closeSocket(boolean restart) {
        int unrepliedNumber = 0;
        SequencedEntry unrepliedArray[] = null;
        socketLock.lock();
        try {
            if (socket != null) {
                setTransState(2);
                Config.scheduler.cancel(idleTimeoutTask);
                Log.write("Closing socket");
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        Log.writeError("Exception closing Messaging OutputStream", e);
                    }
                    outputStream = null;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Log.writeError("Exception closing Messaging InputStream", e);
                    }
                    inputStream = null;
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.writeError("Exception closing Messaging socket", e);
                }
                socket = null;
                Log.write("Socket closed.");
                // Checked before server is cleared below, because it needs the chat id.
                if (host.currentMessageId == server.chatId && StringUtil.isNotEmpty(host.regId))
                    host.pushHandler.onDisconnected(server.chatId);
                server = null;
                Log.write("closeConnection m_writeSignal");
                writeSignal.notifyWaiters();
                unrepliedLock.lock();
                try {
                    unrepliedNumber = unrepliedMessages.size();
                    if (unrepliedNumber > 0) {
                        unrepliedArray = new SequencedEntry[unrepliedNumber];
                        for (int i = 0; i < unrepliedNumber; i++)
                            unrepliedArray[i] = (SequencedEntry) unrepliedMessages.elementAt(i);

                        unrepliedMessages.removeAllElements();
                    }
                    unrepliedSignal.notifyWaiters();
                } finally {
                    unrepliedLock.unlock();
                }
            }
            setTransState(0);
        } finally {
            socketLock.unlock();
        }
        for (int i = 0; i < unrepliedNumber; i++)
            unrepliedArray[i].onError(new AppException(1, "No reply received from server."));

    }

    /**
     * An empty host falls back to the provisioned message host.
     */
    private static String orDefaultHost(String host) {
        if (StringUtil.isEmpty(host))
            host = ProvisioningManager.getMessageHost();
        return host;
    }

    /**
     * A port of 0 or -1, or any other non-positive port, falls back to the provisioned message
     * port.
     */
    private static int orDefaultPort(int port) {
        if (port <= 0)
            port = ProvisioningManager.getMessagePort();
        return port;
    }

    /**
     * Returns the display name rather than the address, and an empty string when no server is set.
     */
    public final String getServerHost() {
        String host = "";
        if (server != null)
            host = server.displayName;
        return host;
    }

    /**
     * True only while connected and when host (case-insensitive), port and chat id all match. An
     * empty host and a non-positive port are first replaced by the provisioned defaults.
     */
    public final boolean isCurrentServer(String host, int port, long chatID) {
        boolean result = false;
        host = orDefaultHost(host);
        port = orDefaultPort(port);
        socketLock.lock();
        try {
            if (socket != null && server != null)
                result = host.equalsIgnoreCase(server.getAddress()) && port == server.getPort()
                        && chatID == server.chatId;
        } finally {
            socketLock.unlock();
        }
        return result;
    }

    /**
     * getServer and getHost serve the idle task; triggerIdleCheck is called after reads, sends and
     * a successful connect.
     */
    public static final MessageServerInfo getServer(MessagingConnection connection) {
        return connection.server;
    }

    public static final SsmImClient getHost(MessagingConnection connection) {
        return connection.host;
    }

    public static final void triggerIdleCheck(MessagingConnection connection) {
        connection.scheduleIdleCheck();
    }
}
