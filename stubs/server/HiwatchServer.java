/*
 * Stand-in for the hiwatch server, which can't be had here: the rules the app's callers rely on, with its
 * state in memory and people seeded from people.csv beside this file. The app reaches it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it serves by path whatever host the app names.
 * The SMS gateway is not rebuilt: a code is printed as "SMS <phone> <code>" instead.
 * The right to use the app is granted by the platform, which this stand-in is not: sign-in always refuses it.
 * Run from the project root: java stubs/server/HiwatchServer.java PORT [newest version] [required version]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiwatchServer {
    private static final String[] RECORD_FIELDS =
            {"hname", "ltime", "state", "lremark", "hidcode", "hphone", "haddress", "hdeviceid", "hfault"};
    private static final String[] BASE64_FIELDS = {"hname", "haddress", "hfault", "state", "lremark"};

    private final String newest;
    private final String required;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>(); // phone -> last code sent
    private final Map<String, String[]> registrars = new HashMap<>(); // phone -> password, area, name
    private final Map<String, String[]> people = new HashMap<>(); // idcode -> name, phone, address, sex, deviceid
    private final List<Map<String, String>> records = new ArrayList<>();

    public HiwatchServer(String newest, String required) throws IOException {
        this.newest = newest;
        this.required = required;
        for (String line : Files.readAllLines(Paths.get("stubs/server/people.csv"), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            people.put(f[0], new String[] {f[1], f[2], f[3], f[4], f[5]});
        }
    }

    public static void main(String[] args) throws IOException {
        new HiwatchServer(args.length > 1 ? args[1] : "1.0", args.length > 2 ? args[2] : "1.0")
                .start(Integer.parseInt(args[0]));
        System.out.println("hiwatch server stand-in on 127.0.0.1:" + args[0]);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String answer = answer(path.substring(path.lastIndexOf('/') + 1), query,
                exchange.getRequestHeaders().getFirst("Host"));
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String name, Map<String, String> q, String host) {
        String phone = q.get("phone");
        String[] registrar = phone == null ? null : registrars.get(phone);
        String[] person = people.get(q.get("idcode"));
        switch (name) {
            case "checkSoftware.htm":
                return compare(q.get("version"), required) < 0 ? "1" : "0";
            case "download.htm":
                return compare(q.get("version"), newest) < 0 ? "http://" + host + "/platform/churuku-" + newest + ".apk" : "null";
            case "sendCode.htm":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("SMS " + phone + " " + code);
                return "1";
            case "regRegistrar.htm":
                if (registrar != null || !q.get("code").equals(codes.get(phone))) {
                    return "0";
                }
                registrars.put(phone, new String[] {q.get("password"), base64(q.get("area")), base64(q.get("name"))});
                return "1";
            case "resetRegPwd.htm":
                if (registrar == null || !q.get("code").equals(codes.get(phone))) {
                    return "0";
                }
                registrar[0] = q.get("password");
                return "1";
            case "logRegistrar.htm":
                if (registrar == null || !registrar[0].equals(q.get("password"))) {
                    return "0";
                }
                return registrar[1] + "," + registrar[2] + ",0";
            case "selectRegistrar.htm":
                return person == null ? "0" : String.join(",", person);
            case "regOldman.htm":
                if (person == null) {
                    return "0";
                }
                if (!person[4].isEmpty()) {
                    return "重复";
                }
                person[4] = q.get("deviceid");
                return "1";
            case "afterSales.htm":
                for (Map<String, String> record : records) {
                    if (record.get("hdeviceid").equals(q.get("hdeviceid"))) {
                        return "重复";
                    }
                }
                for (String field : BASE64_FIELDS) {
                    q.put(field, base64(q.get(field)));
                }
                records.add(q);
                return "0";
            case "selectafterSales.htm":
                List<String> mine = new ArrayList<>();
                for (Map<String, String> record : records) {
                    if (record.get("lphone").equals(q.get("lphone"))) {
                        mine.add(json(record));
                    }
                }
                int from = (Integer.parseInt(q.get("page")) - 1) * 10;
                return "[" + String.join(",", mine.subList(Math.min(from, mine.size()), Math.min(from + 10, mine.size()))) + "]";
            default:
                return null;
        }
    }

    private static String json(Map<String, String> record) {
        List<String> members = new ArrayList<>();
        for (String field : RECORD_FIELDS) {
            String value = record.get(field).replace("\\", "\\\\").replace("\"", "\\\"");
            members.add("\"" + field + "\":\"" + value + "\"");
        }
        return "{" + String.join(",", members) + "}";
    }

    // the app's URLUtils.URLandBase64: URL-safe Base64 on one line
    private static String base64(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
