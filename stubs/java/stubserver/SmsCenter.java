// Stand-in for the unavailable servers: the SMS centre that carries the message server's push to a
// phone that is not on the message socket. A phone's SMS stand-in (org.microemu.cldc.sms.Connection,
// -Dsms.center=HOST:PORT) connects, sends its number on one line, and then gets "PORT TEXT" lines,
// one per SMS to that port; SMS for a phone that is not connected wait until it connects.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SmsCenter {
    /** Number to the open line of its phone. */
    private final Map<String, PrintWriter> phones = new HashMap<>();
    /** Number to the SMS that wait for its phone. */
    private final Map<String, List<String>> waiting = new HashMap<>();

    void start(String bind, int port) throws IOException {
        Main.listen(bind, port, "sms", this::serve);
    }

    private void serve(Socket s) {
        String number = null;
        PrintWriter out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            number = in.readLine();
            if (number == null) {
                return;
            }
            synchronized (this) {
                phones.put(number, out);
                List<String> queued = waiting.remove(number);
                if (queued != null) {
                    for (String sms : queued) {
                        out.println(sms);
                    }
                }
            }
            Main.log("[sms] phone " + number + " connected");
            while (in.readLine() != null) {
                // the phone sends nothing more; the line ends when it goes
            }
        } catch (IOException e) {
            // the phone went
        } finally {
            synchronized (this) {
                if (number != null) {
                    phones.remove(number, out);
                }
            }
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** Sends one SMS of text (no line breaks) to port on the phone with number. */
    synchronized void send(String number, int port, String text) {
        String line = port + " " + text;
        PrintWriter out = phones.get(number);
        if (out != null) {
            out.println(line);
        } else {
            waiting.computeIfAbsent(number, n -> new ArrayList<>()).add(line);
        }
        Main.log("[sms] -> " + number + ":" + port + (out == null ? " (waits for the phone) " : " ") + text);
    }
}
