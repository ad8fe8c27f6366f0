// Stand-in for the backend both REST clients talk to, which can't be had here: the app's /user/signup,
// /user/login and /logout, and the kit's /kit/* calls. One HTTP server on localhost (the JDK's HttpServer,
// Gson), keeping its data in memory, seeded from backend_seed.json beside this file.
package com.fenvedex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** The port of the API_URL setting (src/main/res/values/strings.xml). */
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_SEED = "stubs/com/fenvedex/backend/backend_seed.json";

    /** The app's dates are read as yyyy/MM/dd, the kit's as yyyy-MM-dd. */
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final Gson GSON = new Gson();

    static class App { String app_id; long hospital_group_id; }
    static class Hospital { long hospital_id; String name; String refer_code; String short_code; }
    static class Doctor { long id; String name; String refer_code; String contact_no; String profile_pic_url; int role_id; long hospital_id; }

    /** A person: an account holder (with a phone number) or a family member added by one. */
    static class User {
        long id; long family_id;
        String country_code; String number;
        String name; String email; String gender; String profile_pic_url; String dad_name; String dad_email; String locale;
        String last_period_date; int condition_id; int cycle_length;
        String signup_source; String signup_id_token;
        String app_token; String token;
        Map<String, String> fcm_tokens = new HashMap<>();
    }

    /** A patient's request to a doctor: status 0 pending, 1 accepted, 2 rejected. */
    static class Connection { long user_id; long doctor_id; int status; String patient_chat_id; String mother_alias; String hospital_patient_id; }

    /** The server's data: seeded from the file, then changed by the requests. */
    public static class Data {
        public List<App> apps = new ArrayList<>();
        List<Hospital> hospitals = new ArrayList<>();
        List<Doctor> doctors = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Connection> connections = new ArrayList<>();
        JsonObject tags = new JsonObject();
        JsonElement symptoms;
        /** The page of the kit's terms link (R.string.tnclink), served at GET /terms. */
        String terms;
    }

    private static class Reply {
        final int code; final Object body;
        Reply(int code, Object body) { this.code = code; this.body = body; }
    }

    private static final Reply UNAUTHORIZED = new Reply(401, obj("reason", "Unauthorized"));

    public final Data data;
    private final Map<String, String> sdkTokens = new HashMap<>();
    private final HttpServer server;

    private BackendServer(int port, Data data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
    }

    public static BackendServer start(int port, Path seed) throws IOException {
        Data data = GSON.fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8), Data.class);
        BackendServer backend = new BackendServer(port, data);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port] [seed file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED));
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    private void exchange(HttpExchange ex) throws IOException {
        if ("/terms".equals(ex.getRequestURI().getPath())) {
            byte[] page = data.terms.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
            return;
        }
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            reply = route(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Authorization"),
                    body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
        } catch (RuntimeException e) {
            reply = new Reply(400, obj("reason", String.valueOf(e.getMessage())));
        }
        byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Reply route(String path, String authorization, JsonObject in) {
        String[] credentials = basic(authorization);
        switch (path) {
            case "/user/signup": return signup(in);
            case "/user/login": return login(in);
            case "/logout": return logout(credentials[1]);
            case "/kit/init": return initSdk(in);
            case "/kit/user/auth":
                return sdkTokens.containsKey(credentials[0]) ? authenticate(in) : UNAUTHORIZED;
            default:
        }
        User caller = null;
        for (User u : data.users) {
            if (u.token != null && u.token.equals(credentials[1])) caller = u;
        }
        if (!path.startsWith("/kit/")) return new Reply(404, obj("reason", "No such call"));
        if (caller == null) return UNAUTHORIZED;
        switch (path) {
            case "/kit/patient/add": return addPatient(caller, in);
            case "/kit/patient/edit": return editPatient(caller, in);
            case "/kit/doctor": return doctor(caller, in);
            case "/kit/doctor/connect": return connect(caller, in);
            case "/kit/tags": {
                JsonObject tags = data.tags.deepCopy();
                tags.addProperty("success", true);
                return new Reply(200, tags);
            }
            case "/kit/symptoms": return new Reply(200, data.symptoms);
            case "/kit/fcm_token": {
                caller.fcm_tokens.put(String.valueOf(str(in, "device_uid")), str(in, "device_fcm_token"));
                return new Reply(200, obj("device_uid", str(in, "device_uid"), "device_fcm_token", str(in, "device_fcm_token")));
            }
            default: return new Reply(404, obj("reason", "No such call"));
        }
    }

    // ---- the app's calls

    private Reply signup(JsonObject in) {
        String[] phone = phone(str(in, "username"));
        if (phone == null) return new Reply(200, obj("error", "Enter a valid phone number"));
        if (byNumber(phone[1]) != null) return new Reply(200, obj("error", "An account with this phone number already exists"));
        User u = newUser(phone);
        u.name = str(in, "full_name");
        u.last_period_date = kitDate(str(in, "last_period_date"));
        u.signup_source = str(in, "signup_source");
        u.signup_id_token = str(in, "signup_id_token");
        u.app_token = UUID.randomUUID().toString();
        return new Reply(200, appUser(u));
    }

    private Reply login(JsonObject in) {
        String[] phone = phone(str(in, "username"));
        User u = phone == null ? null : byNumber(phone[1]);
        if (u == null) return new Reply(200, obj("error", "No account with this phone number"));
        if (u.signup_id_token != null && !u.signup_id_token.equals(str(in, "signup_id_token"))) {
            return new Reply(200, obj("error", "This phone number belongs to another sign-in"));
        }
        u.app_token = UUID.randomUUID().toString();
        return new Reply(200, appUser(u));
    }

    private Reply logout(String token) {
        for (User u : data.users) {
            if (u.app_token != null && u.app_token.equals(token)) {
                u.app_token = null;
                return new Reply(200, obj());
            }
        }
        return UNAUTHORIZED;
    }

    private Map<String, Object> appUser(User u) {
        return obj("id", u.id, "username", u.country_code + " " + u.number, "full_name", u.name,
                "last_period_date", u.last_period_date == null ? null : LocalDate.parse(u.last_period_date).format(APP_DATE),
                "user_auth_token", u.app_token);
    }

    // ---- the kit's calls

    private Reply initSdk(JsonObject in) {
        for (App app : data.apps) {
            if (app.app_id.equals(str(in, "app_id"))) {
                String token = UUID.randomUUID().toString();
                sdkTokens.put(token, app.app_id);
                return new Reply(200, obj("success", true, "app_id", app.app_id,
                        "hospital_group_id", app.hospital_group_id, "sdk_token", token));
            }
        }
        return new Reply(200, obj("success", false, "reason", "This app is not registered for the patient kit"));
    }

    /** Finds the account by phone number, or opens one, and hands out its session. */
    private Reply authenticate(JsonObject in) {
        String[] phone = phone(str(in, "username"));
        if (phone == null) return new Reply(200, obj("invalid_user", "A valid phone number is needed to sign in"));
        User u = byNumber(phone[1]);
        boolean exists = u != null;
        if (!exists) {
            u = newUser(phone);
            u.name = str(in, "name");
            u.last_period_date = kitDate(str(in, "last_period_date"));
            u.locale = str(in, "locale");
        }
        if (u.token == null) u.token = UUID.randomUUID().toString();
        if (str(in, "device_fcm_token") != null) u.fcm_tokens.put(String.valueOf(str(in, "device_uid")), str(in, "device_fcm_token"));
        Map<String, Object> out = kitUser(u);
        out.put("user_exists", exists);
        return new Reply(200, out);
    }

    /** With a user_id, sets that family member's condition; without, adds a member to the caller's family. */
    private Reply addPatient(User caller, JsonObject in) {
        User p;
        if (num(in, "user_id") > 0) {
            p = byId(num(in, "user_id"));
            if (p == null || p.family_id != caller.family_id) return new Reply(403, obj("reason", "This patient is not in your family"));
        } else {
            p = newUser(null);
            p.family_id = caller.family_id;
        }
        if (str(in, "name") != null) p.name = str(in, "name");
        p.condition_id = (int) num(in, "condition_id");
        p.cycle_length = (int) num(in, "cycle_length");
        p.last_period_date = kitDate(str(in, "last_period_date"));
        p.locale = str(in, "locale");
        if (p.token == null) p.token = UUID.randomUUID().toString();
        return new Reply(200, kitUser(p));
    }

    private Reply editPatient(User u, JsonObject in) {
        if (str(in, "name") != null) u.name = str(in, "name");
        if (str(in, "email") != null) u.email = str(in, "email");
        if (str(in, "gender") != null) u.gender = str(in, "gender");
        if (str(in, "profile_pic_url") != null) u.profile_pic_url = str(in, "profile_pic_url");
        if (str(in, "dad_name") != null) u.dad_name = str(in, "dad_name");
        if (str(in, "dad_email") != null) u.dad_email = str(in, "dad_email");
        if (str(in, "last_period_date") != null) {
            u.last_period_date = kitDate(str(in, "last_period_date"));
        } else if (str(in, "due_date") != null) {
            u.last_period_date = LocalDate.parse(kitDate(str(in, "due_date"))).minusDays(280).toString();
        }
        return new Reply(200, obj("success", true, "user_state", kitUser(u)));
    }

    /** The caller's doctor; doctor_id 0 asks for whichever doctor the caller has requested. */
    private Reply doctor(User caller, JsonObject in) {
        Connection c = connection(caller.id);
        if (c == null || (num(in, "doctor_id") != 0 && c.doctor_id != num(in, "doctor_id"))) {
            return new Reply(200, obj("success", false, "reason", "No doctor is connected"));
        }
        Doctor d = doctorById(c.doctor_id);
        List<Object> doctors = new ArrayList<>();
        doctors.add(obj("id", d.id, "name", d.name, "refer_code", d.refer_code, "contact_no", d.contact_no,
                "profile_pic_url", d.profile_pic_url, "role_id", d.role_id, "success", true,
                "doctor_accept_status", c.status, "patient_chat_id", c.patient_chat_id, "hospital", hospitalById(d.hospital_id)));
        return new Reply(200, obj("success", true, "doctors", doctors));
    }

    /** A doctor's code is their refer code, alone or followed by their hospital's short code. */
    private Reply connect(User caller, JsonObject in) {
        String code = str(in, "refer_code");
        for (Doctor d : data.doctors) {
            Hospital h = hospitalById(d.hospital_id);
            if (code != null && (code.equalsIgnoreCase(d.refer_code) || code.equalsIgnoreCase(d.refer_code + h.short_code))) {
                Connection c = connection(caller.id);
                if (c == null || c.doctor_id != d.id) {
                    data.connections.remove(c);
                    c = new Connection();
                    c.user_id = caller.id;
                    c.doctor_id = d.id;
                    c.status = 0;
                    data.connections.add(c);
                }
                c.mother_alias = str(in, "mother_alias");
                c.hospital_patient_id = str(in, "hospital_patient_id");
                return new Reply(200, obj("success", true, "error", false, "doctor_id", d.id, "name", d.name,
                        "contact_no", d.contact_no, "hospital", h));
            }
        }
        return new Reply(200, obj("success", false, "error", true, "reason", "No doctor has this code"));
    }

    /** A user as the kit reads it: session, condition, doctor state and family. */
    private Map<String, Object> kitUser(User u) {
        User holder = byId(u.family_id);
        Map<String, Object> out = obj("user_id", u.id, "name", u.name, "email", u.email, "gender", u.gender,
                "profile_pic_url", u.profile_pic_url, "token", u.token, "locale", u.locale,
                "username", holder.country_code + " " + holder.number, "contact_no", holder.number,
                "family_id", u.family_id, "family_creator_id", holder.id, "family_name", holder.name,
                "condition_id", u.condition_id, "last_period_date", u.last_period_date);
        if (u.last_period_date != null) {
            LocalDate lpd = LocalDate.parse(u.last_period_date);
            long days = ChronoUnit.DAYS.between(lpd, LocalDate.now());
            out.put("due_date", lpd.plusDays(280).toString());
            out.put("week", days / 7 + 1);
            out.put("day", days % 7);
        }
        Connection c = connection(u.id);
        if (c != null) {
            Doctor d = doctorById(c.doctor_id);
            Hospital h = hospitalById(d.hospital_id);
            out.putAll(obj("doctor_id", d.id, "doctor_name", d.name, "doctor_refer_code", d.refer_code,
                    "doctor_accept_status", c.status, "patient_chat_id", c.patient_chat_id,
                    "hospital_id", String.valueOf(h.hospital_id), "hospital_name", h.name,
                    "hospital_short_refer_code", h.short_code, "hospital_patient_id", c.hospital_patient_id));
        }
        List<Object> family = new ArrayList<>();
        for (User m : data.users) {
            if (m.family_id == u.family_id) {
                family.add(obj("user_id", m.id, "name", m.name, "gender", m.gender, "profile_pic_url", m.profile_pic_url,
                        "last_period_date", m.last_period_date, "condition_id", m.condition_id, "token", m.token,
                        "medical_condition", m.condition_id == 0 ? null : obj("condition_id", m.condition_id,
                                "cycle_length", m.cycle_length, "last_period_date", m.last_period_date)));
            }
        }
        out.put("family", family);
        return out;
    }

    // ---- data helpers

    /** A new person with the next id, heading a family of their own until placed in another. */
    private User newUser(String[] phone) {
        User u = new User();
        for (User other : data.users) u.id = Math.max(u.id, other.id);
        u.id++;
        u.family_id = u.id;
        if (phone != null) {
            u.country_code = phone[0];
            u.number = phone[1];
        }
        data.users.add(u);
        return u;
    }

    private User byNumber(String number) {
        for (User u : data.users) if (number.equals(u.number)) return u;
        return null;
    }

    private User byId(long id) {
        for (User u : data.users) if (u.id == id) return u;
        return null;
    }

    private Connection connection(long userId) {
        for (Connection c : data.connections) if (c.user_id == userId) return c;
        return null;
    }

    private Doctor doctorById(long id) {
        for (Doctor d : data.doctors) if (d.id == id) return d;
        return null;
    }

    private Hospital hospitalById(long id) {
        for (Hospital h : data.hospitals) if (h.hospital_id == id) return h;
        return null;
    }

    // ---- wire helpers

    /** "+91 9800000001", "+919800000001" or "9800000001" as {country code, number}; null unless ten digits. */
    static String[] phone(String username) {
        if (username == null) return null;
        String p = username.replace(" ", "");
        String code = "+91";
        if (p.startsWith("+") && p.length() > 10) {
            code = p.substring(0, p.length() - 10);
            p = p.substring(p.length() - 10);
        }
        return p.matches("\\d{10}") && code.matches("\\+\\d{1,3}") ? new String[]{code, p} : null;
    }

    /** A date sent as yyyy/M/d or yyyy-MM-dd, kept as yyyy-MM-dd; null when absent. */
    static String kitDate(String date) {
        if (date == null || date.trim().isEmpty()) return null;
        String[] p = date.trim().split("[/-]");
        return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).toString();
    }

    /** Basic credentials as {user, password}; empty strings when absent. */
    static String[] basic(String authorization) {
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (RuntimeException e) {
            return new String[]{"", ""};
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
