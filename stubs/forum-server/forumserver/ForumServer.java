package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the forum server (stubs/forum-server): a small working forum on loopback, on the
 * JDK's HTTP server, with the forum in forum.properties beside this file. Each call is a form POST
 * to /info, /session, /signin, /signup, /signout or /statistics, answered with JSON that has
 * "success" and, on a refusal, "message". A session belongs to a guest or to a member; avatars are
 * served from avatars/.
 */
public final class ForumServer {

    private static final Path DIR = Paths.get("stubs/forum-server");

    private final Properties forum = new Properties();
    /** Open sessions: id to member name, null for a guest. */
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;

    /** Starts the forum on the port (0 for a free one). */
    public ForumServer(int port) throws IOException {
        try (Reader in = Files.newBufferedReader(DIR.resolve("forum.properties"))) {
            forum.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        if (path.startsWith("/avatars/")) {
            reply = Files.readAllBytes(DIR.resolve(path.substring(1)));
        } else {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            reply = answer(path.substring(1), params, base).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private String answer(String call, Map<String, String> params, String base) {
        if (call.equals("info")) {
            return json("peopleEnabled", flag("people"), "signUpEnabled", flag("signUp"), "memberListHidden", flag("memberListHidden"),
                    "guestSearch", flag("guestSearch"), "messages", flag("messages"), "conversations", flag("conversations"));
        }
        if (call.equals("session")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, null);
            return json("session", session);
        }
        // Signing in or up without a session opens one; every other call needs an open session.
        String session = params.get("session");
        boolean signing = call.equals("signin") || call.equals("signup");
        if (session == null ? !signing : !sessions.containsKey(session)) {
            return refuse("Unknown session");
        }
        String name = params.getOrDefault("name", "");
        String password = params.getOrDefault("password", "");
        switch (call) {
            case "signup":
                if (!flag("signUp").equals("1")) {
                    return refuse("Sign-up is closed");
                }
                if (!name.matches("\\w+") || member(name) != null) {
                    return refuse("The name " + name + " can't be taken");
                }
                forum.setProperty("member." + (count("member.") + 1), name + " - " + password);
                // The new member is signed in.
            case "signin":
                String id = member(name);
                String[] member = id == null ? null : forum.getProperty(id).split(" ", 3);
                if (member == null || !member[2].equals(password)) {
                    return refuse("Wrong user name or password");
                }
                session = session == null ? UUID.randomUUID().toString() : session;
                sessions.put(session, name);
                return json("session", session, "userId", id.substring("member.".length()), "userName", name,
                        "avatarUrl", member[1].equals("-") ? "" : base + member[1]);
            case "signout":
                sessions.put(session, null);
                return json();
            case "statistics":
                Set<String> authors = new HashSet<>();
                for (String key : forum.stringPropertyNames()) {
                    if (key.startsWith("post.")) {
                        authors.add(forum.getProperty(key).split(" ")[0]);
                    }
                }
                authors.removeIf(author -> member(author) == null);
                return json("totalThreads", count("thread."), "totalPosts", count("post."), "totalMembers", count("member."),
                        "activeMembers", authors.size(), "totalOnline", sessions.size(),
                        "guestOnline", sessions.values().stream().filter(user -> user == null).count());
            default:
                return refuse("Unknown call " + call);
        }
    }

    private String flag(String name) {
        return forum.getProperty(name, "0");
    }

    /** The key of the member with that name, or null. */
    private String member(String name) {
        for (String key : forum.stringPropertyNames()) {
            if (key.startsWith("member.") && forum.getProperty(key).split(" ")[0].equals(name)) {
                return key;
            }
        }
        return null;
    }

    private int count(String prefix) {
        return (int) forum.stringPropertyNames().stream().filter(key -> key.startsWith(prefix)).count();
    }

    /** A success with these names and values; strings are quoted. */
    private static String json(Object... namesAndValues) {
        StringBuilder out = new StringBuilder("{\"success\":true");
        for (int n = 0; n < namesAndValues.length; n += 2) {
            Object value = namesAndValues[n + 1];
            out.append(",\"").append(namesAndValues[n]).append("\":").append(value instanceof String ? quote((String) value) : value);
        }
        return out.append('}').toString();
    }

    private static String refuse(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
