// Stand-in for the device's SMS transport (JSR 120 "sms://" connections), which MicroEmulator 2.0.4
// lacks. MicroEmulator's Connector opens "sms://..." through the class org.microemu.cldc.sms.Connection
// (a ClosedConnection), so this class must come before microemu-jsr-120's on the emulator classpath.
// Messages stay in memory: one sent to this device's own number (the system property MSISDN, else
// device.msisdn, else microedition.hostname, read as the client reads it) reaches the server
// connection open on its port, or waits for one to open there; messages to other numbers go nowhere.
// Messages from the server replacement's SMS centre come in over a socket (see linkCenter).
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    // Open server connections by port, and messages for ports that have none open.
    private static final Hashtable servers = new Hashtable();
    private static final Hashtable waiting = new Hashtable();

    private String url;
    private Integer port;
    private boolean server;
    private Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String[] address = address(name);
        Connection connection = new Connection();
        connection.url = name;
        connection.server = address[0].length() == 0;
        if (address[1] != null) {
            connection.port = new Integer(Integer.parseInt(address[1]));
        }
        if (connection.server) {
            linkCenter();
            synchronized (servers) {
                if (servers.containsKey(connection.port)) {
                    throw new IOException("SMS port " + address[1] + " is in use");
                }
                servers.put(connection.port, connection);
                Vector pending = (Vector) waiting.remove(connection.port);
                if (pending != null) {
                    connection.inbox = pending;
                }
            }
        }
        return connection;
    }

    // {number, port} of "sms://[+number][:port]"; the number is "" for a server connection.
    private static String[] address(String url) {
        if (url == null || !url.toLowerCase().startsWith("sms://")) {
            throw new IllegalArgumentException("Not an SMS address: " + url);
        }
        String rest = url.substring(6);
        int colon = rest.indexOf(':');
        return new String[] {colon < 0 ? rest : rest.substring(0, colon), colon < 0 ? null : rest.substring(colon + 1)};
    }

    private static String digits(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    private static String ownNumber() {
        String number = System.getProperty("MSISDN");
        if (number == null) {
            number = System.getProperty("device.msisdn");
        }
        if (number == null || number.length() == 0) {
            number = System.getProperty("microedition.hostname");
        }
        return digits(number);
    }

    // With -Dsms.center=HOST:PORT, SMS from other senders (the server replacement's SMS centre)
    // arrive over one line to the centre, opened with the first server connection, as "PORT TEXT".
    private static Thread center;

    private static synchronized void linkCenter() {
        final String address = System.getProperty("sms.center");
        if (center != null || address == null || address.indexOf(':') < 0) {
            return;
        }
        center = new Thread("sms centre") {
            public void run() {
                while (true) {
                    try {
                        Socket socket = new Socket(address.substring(0, address.lastIndexOf(':')),
                                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
                        Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                        out.write(ownNumber() + "\n");
                        out.flush();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            int space = line.indexOf(' ');
                            TextSms sms = new TextSms("sms://center");
                            sms.setPayloadText(line.substring(space + 1));
                            deliver(new Integer(Integer.parseInt(line.substring(0, space))), sms.stamp());
                        }
                        socket.close();
                    } catch (Exception e) {
                        // no centre yet, or it went: try again
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        center.setDaemon(true);
        center.start();
    }

    public Message newMessage(String type) {
        return newMessage(type, server ? null : url);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new TextSms(address);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new BinarySms(address);
        }
        throw new IllegalArgumentException("Unknown message type " + type);
    }

    public int numberOfSegments(Message msg) {
        int length;
        int single = 160;
        int part = 153;
        if (msg instanceof BinarySms) {
            byte[] data = ((BinarySms) msg).getPayloadData();
            length = data == null ? 0 : data.length;
            single = 140;
            part = 134;
        } else {
            String text = ((TextSms) msg).getPayloadText();
            length = text == null ? 0 : text.length();
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) > 127) {
                    single = 70;
                    part = 67;
                    break;
                }
            }
        }
        return length <= single ? 1 : (length + part - 1) / part;
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("Connection is closed");
        }
        String[] to = address(msg.getAddress());
        String own = ownNumber();
        if (to[1] == null || own.length() == 0 || !digits(to[0]).equals(own)) {
            return;
        }
        deliver(new Integer(Integer.parseInt(to[1])), ((Sms) msg).received("sms://+" + own));
    }

    // Hands a received message to the server connection open on its port, or keeps it for one.
    private static void deliver(Integer toPort, Sms copy) {
        Connection target;
        synchronized (servers) {
            target = (Connection) servers.get(toPort);
            if (target == null) {
                Vector pending = (Vector) waiting.get(toPort);
                if (pending == null) {
                    pending = new Vector();
                    waiting.put(toPort, pending);
                }
                pending.addElement(copy);
                return;
            }
            synchronized (target) {
                target.inbox.addElement(copy);
                target.notifyAll();
            }
        }
        target.notifyListener();
    }

    private void notifyListener() {
        MessageListener l;
        synchronized (this) {
            l = inbox.isEmpty() ? null : listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (!server) {
            throw new IOException("Not a server connection");
        }
        synchronized (this) {
            while (inbox.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            // A close during a blocked receive() throws plain IOException in this stub; JSR 120
            // specifies InterruptedIOException for that case.
            if (closed) {
                throw new IOException("Connection is closed");
            }
            Message msg = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("Connection is closed");
        }
        synchronized (this) {
            listener = l;
        }
        notifyListener();
    }

    public void close() throws IOException {
        if (!server) {
            closed = true;
            return;
        }
        synchronized (servers) {
            if (servers.get(port) == this) {
                servers.remove(port);
            }
            synchronized (this) {
                // unread messages wait for the next connection on the port
                if (!closed && !inbox.isEmpty()) {
                    waiting.put(port, inbox);
                    inbox = new Vector();
                }
                closed = true;
                notifyAll();
            }
        }
    }
}
