// Stand-in for the unavailable servers: starts the local replacement for the client's provisioning,
// contact, SMS, file and page servers (one HTTP port) and its message server (one socket port).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class Main {
    private static boolean quiet;

    private Main() {
    }

    static synchronized void log(String line) {
        if (!quiet) {
            System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
        }
    }

    private static final String USAGE = String.join("\n",
            "usage: java stubserver.Main [options]",
            "  --bind ADDR       address to listen on (default 127.0.0.1)",
            "  --host NAME       address handed to the client by /prov3 (default: the bind address)",
            "  --http-port N     provisioning, contact, SMS, file and FAQ pages (default 80; the FAQ",
            "                    and disclaimer pages are only reached on 80, their host is fixed)",
            "  --msg-port N      message server socket (default 5222)",
            "  --sms-port N      SMS centre, which pushes messages to phones off the socket (default 5223)",
            "  --data DIR        keep the state in DIR/state.ser across restarts (default: memory only)",
            "  --pages DIR       FAQ and disclaimer texts (default stubs/www)",
            "  --quiet           do not print each request");

    /** Listens on bind:port and serves each connection on a thread of its own. */
    static void listen(String bind, int port, String name, Consumer<Socket> serve) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve.accept(s), name + " " + s.getRemoteSocketAddress()).start();
                } catch (IOException e) {
                    log("[" + name + "] accept failed: " + e);
                }
            }
        }, name + " accept");
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        String host = null;
        String data = null;
        String pages = "stubs/www";
        int httpPort = 80;
        int msgPort = 5222;
        int smsPort = 5223;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("--quiet")) {
                quiet = true;
                continue;
            }
            if (v == null || !a.startsWith("--")) {
                System.err.println(USAGE);
                System.exit(a.equals("--help") ? 0 : 2);
            }
            i++;
            switch (a) {
                case "--bind": bind = v; break;
                case "--host": host = v; break;
                case "--http-port": httpPort = Integer.parseInt(v); break;
                case "--msg-port": msgPort = Integer.parseInt(v); break;
                case "--sms-port": smsPort = Integer.parseInt(v); break;
                case "--data": data = v; break;
                case "--pages": pages = v; break;
                default:
                    System.err.println(USAGE);
                    System.exit(2);
            }
        }
        if (host == null) {
            host = bind.equals("0.0.0.0") ? "127.0.0.1" : bind;
        }
        System.setProperty("java.awt.headless", "true");

        Store store = Store.open(data);
        MessageServer messages = new MessageServer(store, host, msgPort);
        messages.start(bind);
        messages.sms.start(bind, smsPort);
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
        http.createContext("/", new HttpApi(store, messages, host, httpPort, msgPort, new File(pages)));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        System.out.println("stub server: http://" + bind + ":" + httpPort + " (set the JAD key ssm-gld-server to "
                + host + (httpPort == 80 ? "" : ":" + httpPort) + "), messages on " + bind + ":" + msgPort
                + ", SMS centre on " + bind + ":" + smsPort
                + ", " + (data == null ? "state in memory" : "state in " + data) + ", pages from " + pages);
    }
}
