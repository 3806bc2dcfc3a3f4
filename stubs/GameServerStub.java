/*
 * Стенд сервера игры (stand-in for the game's server, which is not part of this project and
 * can't be had here). JDK only: com.sun.net.httpserver, state in memory, variants and questions
 * from stubs/variants.txt. It answers the form fields that MyHttpURLConnect POSTs, at any path,
 * by the field "action", with a JSON object; "keycode" mail is printed on standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Reads the variant file once in the constructor, where each variant line opens a question list
 * that the question lines after it fill, then serves on port 80 until stop is called. Requests run
 * one at a time because handle is synchronized. All state sits in maps keyed by email, or by email
 * and variant id joined with a bar, so the progress and totals that one action records are read
 * back by later list, question and ranking actions. Each answer is built as an insertion-ordered
 * map that the small json method turns into text, and an unknown action gets result 0.
 */
public class GameServerStub {

    private final HttpServer server;
    private final int appversion;
    private final Map<String, String> variantnames = new LinkedHashMap<>();        // id -> название
    private final Map<String, List<String[]>> questions = new HashMap<>();        // id -> вопросы
    private final Map<String, String[]> players = new LinkedHashMap<>();           // email -> ник, имя
    private final Map<String, String> keycodes = new HashMap<>();                  // код -> email
    private final Map<String, Integer> progress = new HashMap<>();                 // email|id -> vpnum
    private final Map<String, Integer> totals = new LinkedHashMap<>();             // email|id -> очки
    private final Random random = new Random();

    /** Starts the stand-in on port 80; appversion is the app version that it serves (default 1). */
    public static GameServerStub start(int appversion) throws IOException {
        return new GameServerStub(appversion);
    }

    private GameServerStub(int appversion) throws IOException {
        this.appversion = appversion;
        String id = null;
        for (String line : Files.readAllLines(Paths.get("stubs/variants.txt"), StandardCharsets.UTF_8)) {
            String[] p = line.split("\\|");
            if (p[0].equals("variant")) {
                id = p[1];
                variantnames.put(id, p[2]);
                questions.put(id, new ArrayList<>());
            } else if (p[0].equals("vopros")) {
                questions.get(id).add(Arrays.copyOfRange(p, 1, 6));
            }
        }
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nv = pair.split("=", 2);
            if (nv.length == 2) f.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        Map<String, Object> ans = new LinkedHashMap<>();
        ans.put("result", 1);
        String email = f.get("email"), variantid = f.get("variantid"), key = email + "|" + variantid;
        switch (String.valueOf(f.get("action"))) {
            case "updateapp":
                ans.put("updateapk", Integer.parseInt(f.get("version")) < appversion ? 1 : 0);
                break;
            case "emailproverkabd":
                List<Object> found = new ArrayList<>();
                for (int i = 0; f.containsKey("email" + i); i++) {
                    if (players.containsKey(f.get("email" + i))) found.add(person(f.get("email" + i)));
                }
                ans.put("num", found.size());
                ans.put("retdata", found);
                break;
            case "loginvhod":
                ans.put("retdata", List.of(person(email)));
                break;
            case "manualemail":
                String code = String.valueOf(100000 + random.nextInt(900000));
                keycodes.put(code, f.get("emailed"));
                System.out.println("keycode for " + f.get("emailed") + ": " + code);
                break;
            case "keycode":
                ans.put("email", keycodes.getOrDefault(f.get("keycode"), "no"));
                break;
            case "loginadd":
                String nikname = f.get("nikname");
                for (Map.Entry<String, String[]> p : players.entrySet()) {
                    if (p.getValue()[0].equals(nikname) && !p.getKey().equals(email)) {
                        ans.put("resultnikname", 0);
                        break;
                    }
                }
                if (!ans.containsKey("resultnikname")) {
                    players.put(email, new String[]{nikname, f.get("realname")});
                    ans.put("resultnikname", 1);
                }
                break;
            case "variantslist":
                List<Object> variants = new ArrayList<>(), read = new ArrayList<>();
                for (String id : variantnames.keySet()) {
                    variants.add(obj("id", id, "name", variantnames.get(id), "vpall", questions.get(id).size()));
                    if (progress.containsKey(email + "|" + id)) read.add(obj("variantid", id, "vpnum", progress.get(email + "|" + id)));
                }
                ans.put("retvariantsdata", variants.isEmpty() ? "0" : variants);
                ans.put("retvariantreaddata", read.isEmpty() ? "0" : read);
                break;
            case "variantread":
                question(ans, variantid, progress.getOrDefault(key, 1), totals.getOrDefault(key, 0));
                break;
            case "otvetend":
                int vpnum = Integer.parseInt(f.get("vpnum"));
                totals.merge(key, Integer.parseInt(f.get("score")), Integer::sum);
                progress.put(key, vpnum);
                if (vpnum > questions.get(variantid).size()) {
                    ans.put("retfinish", 1);
                    ans.put("retscore", totals.get(key));
                } else {
                    ans.put("retfinish", 0);
                    question(ans, variantid, vpnum, totals.get(key));
                }
                break;
            case "vpreadno":
                break;
            case "testsbros":
                progress.keySet().removeIf(k -> k.startsWith(email + "|"));
                totals.keySet().removeIf(k -> k.startsWith(email + "|"));
                break;
            case "top":
                List<Object> tops = new ArrayList<>();
                Map<String, Object> others = new LinkedHashMap<>();
                for (String id : variantnames.keySet()) {
                    tops.add(obj("id", id, "name", variantnames.get(id)));
                    List<Object> emails = new ArrayList<>();
                    for (String e : ranking(id)) emails.add(obj("email", e));
                    if (!emails.isEmpty()) others.put(id, emails);    // рейтинг есть только у сыгранных
                }
                ans.put("rettopdata", tops.isEmpty() ? "0" : tops);
                ans.put("rettopotherdata", others);
                break;
            case "userslist":
                List<Object> users = new ArrayList<>();
                for (String e : ranking(variantid)) {
                    users.add(obj("email", e, "nikname", person(e).get("nikname"), "score", totals.get(e + "|" + variantid)));
                }
                ans.put("rettopusersdata", users.isEmpty() ? "0" : users);
                break;
            default:
                ans.put("result", 0);
        }
        byte[] body = json(ans).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void question(Map<String, Object> ans, String variantid, int vpnum, int score) {
        String[] q = questions.get(variantid).get(vpnum - 1);
        ans.put("retvpnum", vpnum);
        ans.put("retvpnumall", questions.get(variantid).size());
        ans.put("retscore", score);
        ans.put("retvopros", q[0]);
        for (int i = 1; i <= 4; i++) ans.put("retotvet" + i, q[i]);
    }

    private Map<String, Object> person(String email) {
        String[] p = players.getOrDefault(email, new String[]{"", ""});
        return obj("nikname", p[0], "realname", p[1]);
    }

    // players with a total in the variant, best total first
    private List<String> ranking(String variantid) {
        List<String> emails = new ArrayList<>();
        for (String k : totals.keySet()) {
            if (k.endsWith("|" + variantid)) emails.add(k.substring(0, k.length() - variantid.length() - 1));
        }
        emails.sort((a, b) -> totals.get(b + "|" + variantid) - totals.get(a + "|" + variantid));
        return emails;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object o) {
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                s.append(s.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return s.length() == 0 ? "{}" : s.append('}').toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) s.append(s.length() == 0 ? "[" : ",").append(json(v));
            return s.length() == 0 ? "[]" : s.append(']').toString();
        }
        if (o instanceof Number) return o.toString();
        s.append('"');
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < ' ') s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}
