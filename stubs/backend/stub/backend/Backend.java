// Stand-in for the app's REST server: a small in-memory HTTPS server for tests and tries.
package stub.backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public final class Backend {
  private static Backend instance;
  private HttpsServer server;
  private ExecutorService pool;

  private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
  private final Map<String, String> tokens = new HashMap<>(); // token -> userid
  private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
  private final Map<Integer, String> owner = new HashMap<>(); // user id -> userid
  private final Map<Integer, JsonObject> tests = new LinkedHashMap<>();
  private final Map<Integer, Integer> testUser = new HashMap<>(); // test id -> user id
  private final Map<String, byte[]> images = new HashMap<>();
  private final List<String[]> feedback = new ArrayList<>(); // {userid, text}
  private int nextUser = 1, nextTest = 1;

  private static final String[] USER_FIELDS = {"firstName", "lastName", "gender", "dateOfBirth", "phone", "email",
      "personalid", "userNumber", "imageName", "vaccine", "vaccinated", "lastDoseDate"};
  private static final List<String> TOKEN_OPS = Arrays.asList("changePwdPassport", "userPassport", "userAddPassport",
      "userEditPassport", "uploadImagePassport", "downloadImagePassport", "cTestPassport", "cTestAddPassport",
      "cTestAddSymptoms", "feedback");

  private Backend() {}

  public static synchronized Backend start() {
    if (instance == null) {
      instance = new Backend();
      String data = System.getProperty("stub.data");
      if (data != null && !data.isEmpty()) instance.loadFile(data);
    }
    instance.listen();
    return instance;
  }

  /** The TLS context of the server's host names, from the stub key store. */
  public static SSLContext ssl() throws Exception {
    char[] pass = System.getProperty("stub.pass", "stubpass").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    return ssl;
  }

  private synchronized void listen() {
    if (server != null) return;
    try {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
      server.createContext("/", this::serve);
      pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
      server.setExecutor(pool);
      server.start();
    } catch (Exception e) {
      server = null;
      throw new IllegalStateException("stub backend cannot start: " + e, e);
    }
  }

  public synchronized void stop() {
    if (server == null) return;
    server.stop(0);
    pool.shutdownNow();
    server = null;
  }

  public synchronized void clear() {
    accounts.clear(); tokens.clear(); users.clear(); owner.clear();
    tests.clear(); testUser.clear(); images.clear(); feedback.clear();
  }

  private void loadFile(String path) {
    try { load(new String(Files.readAllBytes(Paths.get(path)), UTF_8)); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public synchronized void load(String json) {
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    for (JsonElement ae : root.has("accounts") ? root.getAsJsonArray("accounts") : new JsonArray()) {
      JsonObject a = ae.getAsJsonObject().deepCopy();
      JsonElement us = a.remove("users");
      accounts.put(s(a, "userid"), a);
      for (JsonElement ue : us != null ? us.getAsJsonArray() : new JsonArray()) {
        JsonObject u = ue.getAsJsonObject();
        JsonElement ts = u.remove("tests");
        int uid = addUser(s(a, "userid"), u);
        for (JsonElement te : ts != null ? ts.getAsJsonArray() : new JsonArray()) addTest(uid, te.getAsJsonObject());
      }
    }
  }

  private int addUser(String userid, JsonObject u) {
    int id = u.has("id") ? u.get("id").getAsInt() : nextUser;
    nextUser = Math.max(nextUser, id + 1);
    u.addProperty("id", id);
    if (!u.has("doses")) u.addProperty("doses", 0);
    users.put(id, u);
    owner.put(id, userid);
    return id;
  }

  private void addTest(int uid, JsonObject t) {
    int id = t.has("id") ? t.get("id").getAsInt() : nextTest;
    nextTest = Math.max(nextTest, id + 1);
    t.addProperty("id", id);
    if (!t.has("token")) t.addProperty("token", UUID.randomUUID().toString());
    if (!t.has("createDate")) t.addProperty("createDate", String.valueOf(System.currentTimeMillis()));
    tests.put(id, t);
    testUser.put(id, uid);
  }

  public synchronized String tokenFor(String userid) {
    if (!accounts.containsKey(userid)) return null;
    String t = UUID.randomUUID().toString();
    tokens.put(t, userid);
    return t;
  }

  public synchronized JsonObject account(String userid) {
    JsonObject a = accounts.get(userid);
    return a == null ? null : a.deepCopy();
  }

  public synchronized List<JsonObject> users(String userid) {
    List<JsonObject> out = new ArrayList<>();
    users.forEach((id, u) -> { if (userid.equals(owner.get(id))) out.add(u.deepCopy()); });
    return out;
  }

  public synchronized List<JsonObject> tests(int ppuserid) {
    List<JsonObject> out = new ArrayList<>();
    tests.forEach((id, t) -> { if (testUser.get(id) == ppuserid) out.add(t.deepCopy()); });
    return out;
  }

  public synchronized List<String> feedback() {
    List<String> out = new ArrayList<>();
    feedback.forEach(f -> out.add(f[1]));
    return out;
  }

  public synchronized byte[] image(String name) {
    byte[] b = images.get(name);
    return b == null ? null : b.clone();
  }

  private static final class Reply {
    final int status; final String type; final byte[] body;
    Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
  }

  private void serve(HttpExchange ex) throws IOException {
    Reply r;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      String[] path = ex.getRequestURI().getPath().split("/");
      String ct = ex.getRequestHeaders().getFirst("Content-Type");
      Map<String, String> in = new HashMap<>();
      Map<String, byte[]> files = new HashMap<>();
      if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, in, files);
      else if (new String(body, UTF_8).trim().length() > 0)
        JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().entrySet().forEach(e -> {
          if (!e.getValue().isJsonNull())
            in.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        });
      synchronized (this) { r = handle(path.length == 0 ? "" : path[path.length - 1], in, files); }
    } catch (Exception e) {
      r = reply(400, 0, "Bad request: " + e);
    }
    ex.getResponseHeaders().set("Content-Type", r.type);
    ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
  }

  /** Splits a multipart/form-data body: plain parts go to {@code in}, parts with a filename to {@code files}. */
  private static void multipart(byte[] body, String ct, Map<String, String> in, Map<String, byte[]> files) {
    String b = param(ct, "boundary");
    if (b == null) throw new IllegalArgumentException("no boundary");
    byte[] delim = ("\r\n--" + b).getBytes(ISO_8859_1);
    int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;   // first one has no CRLF before
    while (pos >= -2) {
      int start = pos + delim.length, next = indexOf(body, delim, start);
      if (next < 0 || body[start] == '-') break;
      int hEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
      if (hEnd >= 0 && hEnd < next) {
        String headers = new String(body, start, hEnd - start, UTF_8);
        byte[] data = Arrays.copyOfRange(body, hEnd + 4, next);
        String name = param(headers, "name");
        if (name != null && param(headers, "filename") != null) files.put(name, data);
        else if (name != null) in.put(name, new String(data, UTF_8));
      }
      pos = next;
    }
  }

  private static String param(String headers, String key) {
    Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=(\"([^\"]*)\"|([^;\\s]*))").matcher(headers);
    return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
  }

  private static int indexOf(byte[] a, byte[] p, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= a.length - p.length; i++) {
      for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static Reply reply(int status, int code, Object result) {
    JsonObject o = new JsonObject();
    o.addProperty("code", String.valueOf(code));
    o.addProperty("description", code == 1 ? "Success" : "Failure");
    o.add("result", result instanceof JsonElement ? (JsonElement) result : new JsonPrimitive(String.valueOf(result)));
    return new Reply(status, "application/json", o.toString().getBytes(UTF_8));
  }

  /** A JsonObject from key/value pairs; null values are left out, as the app reads them as null. */
  private static JsonObject obj(String... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.addProperty(kv[i], kv[i + 1]);
    return o;
  }

  private static Reply ok(Object result) { return reply(200, 1, result); }
  private static Reply no(String msg) { return reply(200, 0, msg); }
  private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
  private static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
  private static Integer num(String s) {
    try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
  }

  private Reply handle(String op, Map<String, String> in, Map<String, byte[]> files) {
    String userid = in.get("userid"), pw = in.get("password");
    JsonObject a = userid == null ? null : accounts.get(userid);
    switch (op) {
      case "signUpPassport":
        if (blank(userid) || blank(pw) || blank(in.get("firstname")) || blank(in.get("lastname")))
          return no("Please fill in all fields.");
        if (a != null) return no("This account already exists.");
        accounts.put(userid, obj("userid", userid, "password", pw, "firstName", in.get("firstname"),
            "lastName", in.get("lastname")));
        return ok("Your account has been created. Please sign in.");
      case "signInPassport":
        if (a == null) return no("Unknown account.");
        if (!Objects.equals(s(a, "password"), pw)) return no("Wrong password.");
        return ok(obj("passtoken", tokenFor(userid), "firstName", s(a, "firstName"), "lastName", s(a, "lastName")));
      case "forgotPwdPassport":
        return a != null ? ok("A link to reset your password was sent to " + userid + ".") : no("Unknown account.");
      case "deleteAccount":
        if (a == null) return no("Unknown account.");
        if (!Objects.equals(s(a, "password"), pw)) return no("Wrong password.");
        accounts.remove(userid);
        tokens.values().removeIf(userid::equals);
        owner.entrySet().removeIf(e -> {
          if (!userid.equals(e.getValue())) return false;
          users.remove(e.getKey());
          testUser.entrySet().removeIf(t -> t.getValue().equals(e.getKey()) && tests.remove(t.getKey()) != null);
          return true;
        });
        return ok("Your account has been deleted.");
      default:
    }
    if (!TOKEN_OPS.contains(op)) return reply(404, 0, "Unknown endpoint.");
    String acct = tokens.get(in.get("passtoken"));
    if (acct == null || (a = accounts.get(acct)) == null) return no("Unknown pass token.");
    Integer uid = num(in.get("ppuserid"));
    JsonObject user = uid != null && acct.equals(owner.get(uid)) ? users.get(uid) : null;
    if (user == null && op.matches("cTestPassport|cTestAddPassport|userEditPassport")) return no("Unknown user.");
    switch (op) {
      case "changePwdPassport":
        if (!Objects.equals(s(a, "password"), in.get("oldpassword"))) return no("Wrong password.");
        if (blank(in.get("newpassword"))) return no("Please enter a new password.");
        a.addProperty("password", in.get("newpassword"));
        return ok("Your password has been changed.");
      case "userPassport":
        return ok(new Gson().toJsonTree(users(acct)));
      case "userAddPassport":
        if (blank(in.get("firstname")) || blank(in.get("lastname"))) return no("Please fill in the name.");
        addUser(acct, obj("userNumber", in.get("usernumber"), "firstName", in.get("firstname"),
            "lastName", in.get("lastname"), "email", in.get("email")));
        return ok("The user has been added.");
      case "userEditPassport":
        for (String f : USER_FIELDS) {
          String k = f.matches("userNumber|firstName|lastName") ? f.toLowerCase() : f;
          if (in.containsKey(k)) user.addProperty(f, in.get(k));
        }
        if (in.containsKey("doses")) user.addProperty("doses", Objects.requireNonNullElse(num(in.get("doses")), 0));
        return ok("The user has been updated.");
      case "uploadImagePassport": {
        byte[] data = files.get("uploadImage");
        if (data == null) return no("No image received.");
        String name = UUID.randomUUID() + ".jpg";
        images.put(name, data);
        return ok(obj("fileNameOnServer", name));
      }
      case "downloadImagePassport": {
        byte[] data = images.get(in.get("imageName"));
        return data == null ? reply(404, 0, "Unknown image.") : new Reply(200, "application/octet-stream", data.clone());
      }
      case "cTestPassport":
        return ok(new Gson().toJsonTree(tests(uid)));
      case "cTestAddPassport": {
        if (blank(in.get("testId"))) return no("Missing test id.");
        addTest(uid, obj("testId", in.get("testId"), "qrtimestamp", in.get("qrtimestamp"), "site", in.get("site"),
            "place", in.get("place"), "city", in.get("city"), "country", in.get("country")));
        return ok("Your test has been submitted.");
      }
      case "cTestAddSymptoms": {
        Integer tid = num(in.get("id"));
        if (user == null || tid == null || !uid.equals(testUser.get(tid))) return no("Unknown test.");
        for (String k : new String[]{"symptomsFlag", "symptomsStart", "symptoms"})
          tests.get(tid).addProperty(k, in.getOrDefault(k, ""));
        return ok("Thank you, your answers have been saved.");
      }
      default: // feedback
        if (blank(in.get("feedback"))) return no("Please write your feedback.");
        feedback.add(new String[]{acct, in.get("feedback")});
        return ok("Thank you for your feedback.");
    }
  }

  public static void main(String[] args) throws InterruptedException {
    Backend b = start();
    if (args.length > 0) b.loadFile(args[0]);
    System.out.println("Stub backend listening on https://127.0.0.1:443 (" + b.accounts.size() + " accounts)");
    new CountDownLatch(1).await();
  }
}
