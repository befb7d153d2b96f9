/*
 * Stand-in for the SDK's ad server (the game's server, which cannot be had here), for the tests and
 * the start. It listens on this machine (port 80, or -Dadserver.port), where stubs/hosts points the
 * channel hosts. It serves the offer wall's game list and the ad config from its data files
 * (stubs/adserver/data), encoded as the client's Codec expects with the key each request sends
 * ("unknowkey" = "call" + key + "back"), serves the icons, and records every post it receives:
 * reports and package posts get status 1 when they are JSON, else status 0.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AdServer implements HttpHandler {
    /** What each post asked for and sent: "path body". */
    public final List<String> received = new ArrayList<String>();
    /** The data file served for the game list and the ad config; a test may point them elsewhere. */
    public String gameList = "game_list.json";
    public String adConfig = "ad_config.json";
    private final HttpServer server;

    public AdServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("adserver.port", 80)), 50);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The posts received so far on this path, body only. */
    public synchronized List<JSONObject> posts(String path) throws Exception {
        List<JSONObject> res = new ArrayList<JSONObject>();
        for (String r : received) {
            if (r.startsWith(path + " ")) {
                res.add(new JSONObject(r.substring(path.length() + 1)));
            }
        }
        return res;
    }

    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/icon/")) {
                byte[] icon = data(path.substring(1));
                reply(ex, icon == null ? 404 : 200, icon == null ? new byte[0] : icon);
                return;
            }
            String body = new String(read(ex.getRequestBody()), "UTF-8");
            synchronized (this) {
                received.add(path + " " + body);
            }
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (Exception e) {
                reply(ex, 200, new byte[0]);
                return;
            }
            String answer;
            if (path.equals("/iwa/game_list")) {
                answer = new String(data(gameList), "UTF-8");
            } else if (path.equals("/ad/config")) {
                answer = new String(data(adConfig), "UTF-8");
            } else {
                answer = "{\"status\":1}";
            }
            String key = request.optString("unknowkey").replaceAll("^call|back$", "");
            reply(ex, 200, encode(key, answer).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    static String encode(String key, String text) throws Exception {
        byte[] k = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
                new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    private static byte[] data(String name) throws Exception {
        InputStream is = AdServer.class.getResourceAsStream("/adserver/" + name);
        return is == null ? null : read(is);
    }

    private static byte[] read(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws Exception {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
