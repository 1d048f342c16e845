/*
 * Receives SMS on a port and passes text or binary payloads to a pending registration callback or
 * to smsListener. openConnection opens a server connection on currentPort and starts the worker
 * thread, whose run loop receives until a message is null or the connection is gone. register
 * switches to the registration port, sends Register:<code> from its own thread and reopens the
 * connection. A matching Register: reply verifies the code, and the listener then returns to the
 * default port. The receiving flag, guarded by readLock and readSignal, makes opening and sending
 * wait until the worker's loop has ended.
 */
package unnamed;

import com.bridatix.app.SSM;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsPushListener implements Runnable, MessageListener
{
    /**
     * Non-null only while open; closeConnection sets it to null even when close fails.
     */
    private MessageConnection connection = null;
    /**
     * Set when notifyIncomingMessage starts a worker and cleared at the end of run, so a new
     * worker is started only after the previous one finished.
     */
    private Thread worker = null;
    private String defaultPort;
    private String registerPort;
    /**
     * Port used by openConnection; register switches it to registerPort, and run's cleanup
     * switches it back to defaultPort.
     */
    private String currentPort = null;
    public SSM smsListener = null;
    /**
     * Set when the push registry lists any connection; passed along with the next payload given to
     * smsListener, then cleared.
     */
    private boolean hasPushConnections = false;
    private SmsCallback registrationCallback = null;
    /**
     * True while run is in its receive loop; awaitReceiving blocks until it is false.
     */
    private boolean receiving = false;
    private Lock readLock = new Lock("SmsPushListener.m_readLock", false);
    private Signal readSignal = new Signal("SmsPushListener.m_readSignal");

    public SmsPushListener(String smsPort, String registerPort)
    {
        defaultPort = smsPort;
        currentPort = smsPort;
        this.registerPort = registerPort;
    }

    /**
     * A leading '+' is trimmed and one is re-added in the URL. The current connection is closed
     * first. The sending thread waits for the worker loop to end, refuses to send without a SIM,
     * sends Register:<code>, and always reopens on currentPort in its finally block. On failure it
     * calls onCodeMismatch and reverts to the default port before reopening.
     */
    public final void register(String registerPhone, final String registerCode, SmsCallback callback)
    {
        registerPhone = StringUtil.trimLeading(registerPhone, '+');
        registrationCallback = callback;
        currentPort = registerPort;
        final String url = "sms://+" + registerPhone + ":" + currentPort;
        Log.write("trying to register with url = " + url);
        closeConnection();
        Thread sendRegistration = new Thread() {
            public final void run()
            {
                MessageConnection conn = null;
                try
                {
                    awaitReceiving();

                    if (!isImsiAvailable())
                    {
                        throw new Exception("No SIM card is present.");
                    }

                    conn = (MessageConnection)Connector.open(url);
                    TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE, url);
                    message.setPayloadText(("Register:" + registerCode));
                    conn.send(message);
                    Log.write("register sms sent");
                }
                catch (Exception e)
                {
                    Log.writeError("exception when trying to send register sms", e);
                    SmsCallback failedCallback = registrationCallback;
                    registrationCallback = null;
                    currentPort = defaultPort;
                    failedCallback.onCodeMismatch();
                }
                finally
                {
                    try
                    {
                        if (conn != null)
                        {
                            try
                            {
                                conn.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    finally
                    {
                        openConnection();
                    }
                }
            }
        };
        sendRegistration.start();
    }

    public final synchronized boolean isConnected()
    {
        return connection != null ? true : false;
    }

    /**
     * Makes up to ten attempts, one second apart, to open a server connection on currentPort; each
     * attempt first waits for any receive loop to end, and a missing IMSI stops the attempts
     * early. notifyIncomingMessage is then called even if nothing opened, and run ends at once on
     * a null connection.
     */
    public final synchronized void openConnection()
    {
        String[] connections = PushRegistry.listConnections(true);
        if (connections != null)
        {
            if (connections.length > 0)
            {
                hasPushConnections = true;
            }
        }

        // An already open connection makes every pass skip the open.
        for (int i = 0; i < 10; i++)
        {
            if (connection == null)
            {
                awaitReceiving();
                if (!isImsiAvailable())
                {
                    break;
                }
                try
                {
                    connection = (MessageConnection)Connector.open("sms://:" + currentPort);
                    connection.setMessageListener(this);
                    Log.write("Successfully opened SMS Push Connection");
                    break;
                }
                catch (Exception e)
                {
                    // log and try again
                    Log.writeError("Failed to create SMS Push Connection", e);

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        Log.writeException(ex);
                    }
                }
            }
        }

        notifyIncomingMessage(null);
    }

    /**
     * A missing or empty IMSI is treated as no SIM card.
     */
    private final boolean isImsiAvailable()
    {
        String imsi = ServiceLocator.getInstance().getImsi();
        Log.write("Device IMSI:" + imsi);
        return StringUtil.isNotEmpty(imsi);
    }

    /**
     * Waits on readSignal while receiving is set; run clears the flag and signals the waiters in
     * its finally block.
     */
    private void awaitReceiving()
    {
        readLock.lock();
        try
        {
            while (receiving)
            {
                readSignal.awaitLock(readLock);
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    public final synchronized void closeConnection()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
                Log.writeError("Failed to close SMS Push Connection", e);
            }
            finally
            {
                connection = null;
            }
        }
    }

    /**
     * Holds readLock except while blocked in receive, so the receiving flag and callback state
     * change under the lock. A Register: payload with a non-empty code goes once to the pending
     * callback, which is then cleared. When the ports differ, the connection is closed so the next
     * loop check ends the worker. Other payloads go to smsListener. Cleanup reopens on the default
     * port when no registration is pending.
     */
    public final void run()
    {
        Message message = null;
        String payload = null;

        readLock.lock();
        try
        {
            while (true)
            {
                receiving = true;

                Log.write("About to receive on SMS connection port = " + currentPort);
                message = null;
                if (connection != null)
                {
                    // release the lock while blocked in receive
                    readLock.unlock();
                    try
                    {
                        message = connection.receive();
                    }
                    finally
                    {
                        readLock.lock();
                    }
                }

                payload = null;
                if (message instanceof TextMessage)
                {
                    Log.write("Received TextMessage");
                    payload = ((TextMessage)message).getPayloadText();
                }
                else if (message instanceof BinaryMessage)
                {
                    Log.write("Received BinaryMessage");
                    byte[] data = null;
                    BinaryMessage binaryMessage = null;
                    binaryMessage = (BinaryMessage)message;
                    if ((data = binaryMessage.getPayloadData()) != null)
                    {
                        // Binary payloads are decoded as UTF-8 so they reach the same text
                        // handling as text messages.
                        payload = new String(data, "utf-8");
                    }
                }
                else if (message != null)
                {
                    Log.write("Received unknown type of Message: " + message.getClass().getName());
                }

                if (payload != null)
                {
                    Log.write("SmsPushListener received payload: " + payload);
                    boolean processed = false;
                    if (registrationCallback != null && payload.startsWith("Register:") && payload.length() > "Register:".length())
                    {
                        String code = null;
                        code = payload.substring("Register:".length());
                        registrationCallback.onCodeVerified(code);
                        processed = true;
                        registrationCallback = null;
                        if (registerPort != defaultPort)
                        {
                            closeConnection();
                        }
                    }
                    if (!processed && smsListener != null)
                    {
                        smsListener.sendMessage(payload, hasPushConnections);
                        hasPushConnections = false;
                    }
                }

                // The loop ends on a null message, on a closed connection (for example after a
                // registration reply), or when receiving was cleared.
                if (message == null || connection == null || !receiving)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.writeError("Error in receiving from SMS conn.", e);
        }
        finally
        {
            receiving = false;
            readSignal.notifyWaiters();
            readLock.unlock();
            worker = null;
            if (registrationCallback == null && currentPort != defaultPort)
            {
                currentPort = defaultPort;
                openConnection();
            }
        }
    }

    /**
     * The platform calls this as the MessageListener callback when a message arrives, and
     * openConnection calls it with null; the argument is unused, and a worker is started only when
     * none is set.
     */
    public final void notifyIncomingMessage(MessageConnection conn)
    {
        if (worker == null)
        {
            worker = new Thread(this, "SmsPushListener worker");
            worker.start();
        }
    }

}
