// Stand-in for the app's REST API server, used for runs and tests on this machine: HTTP routing and replies.
package com.torrofen.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Serves the app's API (ApiService.kt) under http://127.0.0.1:PORT/api/, plus the pages and files its replies
 * point to: /guide.html, /invite.html?code=..., /files/ID (uploads) and /img/NAME.png (generated images).
 * Replies are {"success":true,"data":...} or {"success":false,"error":{"code":N,"message":"..."}}; business
 * errors come with HTTP 200 and code 400, a call that needs a login but has no valid
 * "Authorization: Bearer TOKEN" gets HTTP 401 (code 401), an unknown path HTTP 404.
 */
public final class ApiServer {
  private static final String HOST = "127.0.0.1";
  private static final String PASSWORD_RULE = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,18}$";
  private final int port;
  private final PrintStream out;
  /**
   * All accounts, tokens, SMS codes, uploads and balances live only in this in-memory State,
   * seeded when the server is constructed and lost when the process stops. The real API keeps its
   * data beyond a single run.
   */
  private final State state = State.seed();
  private final Map<String, Route> routes = new HashMap<>();
  /** Calls that need no login. */
  private static final Set<String> OPEN = Set.of("POST auth/send_sms", "POST auth/register", "POST auth/login",
      "POST auth/un_device", "POST user/change_pwd", "GET banners", "GET basic_info", "GET area/all", "GET area");
  private NanoHTTPD http;
  private int boundPort;

  private interface Route { Object run(Req r) throws Exception; }

  /** Query and form fields, uploads (part name to temp file), the logged-in user. */
  private record Req(Map<String, String> p, Map<String, String> files, State.User user) {
    String get(String k) { return p.getOrDefault(k, ""); }

    int num(String k, int def) {
      try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return def; }
    }
  }

  private static final class Fail extends RuntimeException {
    final int status, code;
    Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
  }

  private static Fail fail(String message) { return new Fail(200, 400, message); }

  /** port 0 picks a free port; SMS codes are printed to out. */
  public ApiServer(int port, PrintStream out) {
    this.port = port;
    this.out = out;
    // No text message is ever sent in this stub. sendSms only stores the six-digit code per mobile
    // and type and prints it to the PrintStream passed to the constructor, where a test can read
    // it back. The real send_sms call delivers the code to the phone.
    on("POST auth/send_sms", this::sendSms);
    on("POST auth/register", this::register);
    on("POST auth/login", this::login);
    on("POST auth/un_device", this::unbindDevice);
    on("POST user/change_pwd", r -> changePassword(r, false));
    on("POST user/change_pay_pwd", r -> changePassword(r, true));
    on("POST user/info", r -> userInfo(r.user()));
    on("POST user/update", this::updateUser);
    on("POST user/band_id_card", this::bindIdCard);
    on("POST file/upload", this::upload);
    on("POST team/info", r -> teamInfo(r.user()));
    on("GET team/index", this::teamIndex);
    on("GET banners", this::banners);
    on("GET basic_info", r -> obj("broadcast", state.basicInfo.getString("broadcast"),
        "ad_app_id", state.basicInfo.getString("ad_app_id"), "novice_guide_url", root() + "guide.html"));
    on("GET area/all", r -> state.areas);
    on("GET area", this::area);
    on("POST work", this::applyPartner);
    on("POST tasks", this::task);
    on("GET point_shop", r -> state.pointShop);
    on("POST point_shop", this::buyShopItem);
    on("GET contracts", this::contracts);
    on("POST contracts", this::buyContract);
    on("GET rebate_log", this::rebateLog);
    on("POST rebate_log", this::exchangePoints);
    on("GET rebate_log/activity", this::activityLog);
    // Both ID-card verification calls always fail in this stub with a business error (HTTP 200,
    // code 400), so no verification token or result is ever issued. The real API answers these
    // calls.
    on("POST id_card_auth/token", r -> { throw fail("not supported"); });
    on("POST id_card_auth/verify_result", r -> { throw fail("not supported"); });
  }

  private void on(String key, Route route) { routes.put(key, route); }

  public synchronized ApiServer start() {
    if (http != null) return this;
    NanoHTTPD h = new NanoHTTPD(HOST, port) {
      @Override
      public Response serve(IHTTPSession session) { return handle(session); }
    };
    try {
      h.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot listen on " + HOST + ":" + port, e);
    }
    http = h;
    boundPort = h.getListeningPort();
    return this;
  }

  public synchronized void stop() {
    if (http != null) http.stop();
    http = null;
  }

  /** The port listened on (after start), else the one given. */
  public int getPort() { return boundPort > 0 ? boundPort : port; }

  public String baseUrl() { return root() + "api/"; }

  private String root() { return "http://" + HOST + ":" + getPort() + "/"; }

  /** The live state (lock on it to use it). */
  public State state() { return state; }

  public static void main(String[] args) throws InterruptedException {
    ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    System.out.println("API stand-in listening on " + server.baseUrl());
    Thread.currentThread().join();
  }


  private Response handle(IHTTPSession s) {
    try {
      Map<String, String> files = new HashMap<>();
      if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) s.parseBody(files);
      Map<String, String> p = new HashMap<>();
      s.getParameters().forEach((k, v) -> p.put(k, v.isEmpty() || v.get(0) == null ? "" : v.get(0)));
      String uri = s.getUri();
      synchronized (state) {
        if (!uri.startsWith("/api/")) return page(uri, p);
        String key = s.getMethod() + " " + uri.substring(5).replaceAll("/+$", "");
        Route route = routes.get(key);
        if (route == null) throw new Fail(404, 404, "no such API: " + key);
        State.User user = OPEN.contains(key) ? null : auth(s.getHeaders().get("authorization"));
        return json(200, obj("success", true, "data", route.run(new Req(p, files, user))));
      }
    } catch (Fail f) {
      return json(f.status, obj("success", false, "error", obj("code", f.code, "message", f.getMessage())));
    } catch (Exception e) {
      e.printStackTrace();
      return json(500, obj("success", false, "error", obj("code", 500, "message", "internal error: " + e)));
    }
  }

  private State.User auth(String header) {
    String token = header == null ? "" : header.trim();
    if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
    State.User u = state.tokens.get(token);
    if (u == null) throw new Fail(401, 401, "please log in");
    return u;
  }

  private static Response json(int status, JSONObject body) {
    return bytes(Status.lookup(status), "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
  }

  private static Response bytes(Status status, String type, byte[] b) {
    return NanoHTTPD.newFixedLengthResponse(status, type, new ByteArrayInputStream(b), b.length);
  }

  private static Response html(Status status, String title, String body) {
    String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
        + "</h1>" + body + "</body></html>";
    return bytes(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
  }

  /** Everything outside /api/: the guide page, invitation pages, uploaded files and generated images. */
  private Response page(String uri, Map<String, String> p) throws IOException {
    if (uri.equals("/guide.html")) {
      String steps = state.basicInfo.getJSONArray("guide_steps").stream()
          .map(x -> "<li>" + x + "</li>").collect(Collectors.joining());
      return html(Status.OK, state.basicInfo.getString("guide_title"), "<ol>" + steps + "</ol>");
    }
    State.User inviter = uri.equals("/invite.html") ? state.byShareCode(p.get("code")) : null;
    if (inviter != null) {
      return html(Status.OK, "Join Torrofen", "<p>Invitation code: <b>" + inviter.shareCode + "</b></p>");
    }
    State.Upload f = uri.startsWith("/files/") ? state.files.get(uri.substring(7)) : null;
    if (f != null) return bytes(Status.OK, f.contentType(), f.bytes());
    if (uri.matches("/img/[\\w-]+\\.png")) return bytes(Status.OK, "image/png", png(uri.substring(5, uri.length() - 4)));
    return html(Status.NOT_FOUND, "Not found", "");
  }

  /** A 375x150 image, colour and stripes derived from its name. */
  private static byte[] png(String name) throws IOException {
    BufferedImage img = new BufferedImage(375, 150, BufferedImage.TYPE_INT_RGB);
    int base = 0x404040 | (name.hashCode() & 0xBFBFBF);
    for (int x = 0; x < 375; x++) {
      for (int y = 0; y < 150; y++) img.setRGB(x, y, (x + y) / 25 % 2 == 0 ? base : base ^ 0x202020);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }


  /** An ordered JSON object from key, value pairs. */
  private static JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject(true);
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  private static String str(BigDecimal n) { return n.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(); }

  private static String s(long n) { return String.valueOf(n); }

  private static String time(LocalDateTime t) { return State.TIME.format(t); }

  private static BigDecimal money(String n) { return State.money(n); }

  /** One page of a list: {data, current_page, per_page, total, last_page}; size defaults to 10, at most 100. */
  private static JSONObject page(List<?> all, int page, int size) {
    page = Math.max(1, page);
    size = size < 1 ? 10 : Math.min(size, 100);
    int from = (int) Math.min(all.size(), (long) (page - 1) * size);
    return obj("data", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))), "current_page", page,
        "per_page", size, "total", all.size(), "last_page", Math.max(1, (all.size() + size - 1) / size));
  }

  private static <T> List<T> newestFirst(List<T> list) {
    List<T> copy = new ArrayList<>(list);
    Collections.reverse(copy);
    return copy;
  }

  private static String mobile(Req r) {
    String m = r.get("mobile").trim();
    if (!m.matches("1\\d{10}")) throw fail("please enter a valid 11-digit mobile number");
    return m;
  }

  private static void checkPassword(String password) {
    if (!password.matches(PASSWORD_RULE)) throw fail("the password must be 6-18 letters and digits, with both kinds");
  }

  /** Checks and uses up the last code sent to mobile for type ("1" sign-up, "2" the rest). */
  private void useCode(String mobile, String type, String code) {
    String key = mobile + "|" + type;
    if (code.isBlank() || !code.trim().equals(state.smsCodes.get(key))) throw fail("wrong SMS code");
    state.smsCodes.remove(key);
  }

  private String fileUrl(String id) { return root() + "files/" + id; }

  private String inviteUrl(State.User u) { return root() + "invite.html?code=" + u.shareCode; }

  private int taskTotal() { return state.settings.getIntValue("task_total"); }


  private Object sendSms(Req r) {
    String mobile = mobile(r), type = "1".equals(r.get("type").trim()) ? "1" : "2";
    boolean exists = state.user(mobile) != null;
    if (type.equals("1") && exists) throw fail("this mobile is already registered");
    if (type.equals("2") && !exists) throw fail("this mobile is not registered");
    String code = String.format("%06d", State.RANDOM.nextInt(1_000_000));
    state.smsCodes.put(mobile + "|" + type, code);
    out.println("SMS code for " + mobile + ": " + code);
    out.flush();
    return "SMS code sent to " + mobile;
  }

  private Object register(Req r) {
    String mobile = mobile(r), password = r.get("password");
    if (state.user(mobile) != null) throw fail("this mobile is already registered");
    checkPassword(password);
    State.User inviter = state.byShareCode(r.get("invite_code"));
    if (inviter == null) throw fail("invalid invitation code");
    useCode(mobile, "1", r.get("sms_code"));
    State.User u = state.addUser(mobile, password, inviter);
    return obj("id", s(u.id), "mobile", u.mobile, "share_code", u.shareCode);
  }

  /** The first login binds the account to its device_id; other devices are refused until auth/un_device. */
  private Object login(Req r) {
    State.User u = state.user(r.get("mobile"));
    if (u == null || !u.password.equals(r.get("password"))) throw fail("wrong mobile or password");
    String device = r.get("device_id").trim();
    if (u.deviceId != null && !u.deviceId.equals(device)) throw fail("account is bound to another device");
    if (u.deviceId == null && !device.isEmpty()) u.deviceId = device;
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < 32; i++) token.append(Character.forDigit(State.RANDOM.nextInt(16), 16));
    state.tokens.put(token.toString(), u);   // earlier tokens of the user stay valid
    return obj("access_token", token.toString());
  }

  private Object unbindDevice(Req r) {
    String mobile = mobile(r);
    State.User u = state.user(mobile);
    if (u == null) throw fail("this mobile is not registered");
    useCode(mobile, "2", r.get("sms_code"));
    u.deviceId = null;
    return "device unbound";
  }

  /** user/change_pwd (no login) or user/change_pay_pwd (login; the mobile must be the logged-in one). */
  private Object changePassword(Req r, boolean pay) {
    String mobile = mobile(r), password = r.get("password");
    State.User u = state.user(mobile);
    if (u == null) throw fail("this mobile is not registered");
    if (pay && u != r.user()) throw fail("the mobile is not the logged-in account's");
    if (pay && !password.matches("\\d{6}")) throw fail("the pay password must be 6 digits");
    if (!pay) checkPassword(password);
    useCode(mobile, "2", r.get("sms_code"));
    if (pay) u.payPassword = password;
    else u.password = password;
    return pay ? "pay password set" : "password changed";
  }

  private JSONObject userInfo(State.User u) {
    BigDecimal activity = u.activity(0);
    JSONObject level = state.level(activity);
    String card = u.idCard.length() > 10 ? u.idCard.substring(0, 6) + "********" + u.idCard.substring(u.idCard.length() - 4) : "";
    return obj("id", s(u.id), "mobile", u.mobile, "user_name", u.mobile, "nickname", u.nickname, "sex", u.sex,
        "avatar", u.avatar, "activate", "1", "activity_val", str(activity), "allow_contracts", "1",
        "allow_trade", "1", "exp_val", s(state.invitees(u).size()), "id_num", card,
        "invite_uid", s(u.inviteUid), "is_register", u.isRegister, "level_id", level.getString("id"),
        "level_name", level.getString("name"), "new_user", u.boughtContract ? "0" : "1", "partner_type", "0",
        "pd_frozen_num", "0.00", "pd_num", "0.00", "promotes_id", "0", "promotes_name", "",
        "task_done", s(state.tasksDone(u)), "task_total", s(taskTotal()), "score_num", str(u.score),
        "contracts_total", s(u.holding(null, false)), "share_code", u.shareCode,
        "province_name", u.provinceName, "city_name", u.cityName, "area_name", u.areaName,
        "share_qrcode_str", inviteUrl(u));
  }

  /** file_id "0" (or none) keeps the avatar; another id sets the avatar to that upload's URL. */
  private Object updateUser(Req r) {
    State.User u = r.user();
    String nickname = r.get("nickname").trim(), sex = r.get("sex").trim(), fileId = r.get("file_id").trim();
    if (nickname.isEmpty()) throw fail("please enter a nickname");
    if (nickname.length() > 20) throw fail("the nickname is too long");
    if (!fileId.isEmpty() && !fileId.equals("0") && !state.files.containsKey(fileId)) throw fail("unknown file id");
    u.nickname = nickname;
    if (!sex.isEmpty()) u.sex = sex;
    if (!fileId.isEmpty() && !fileId.equals("0")) u.avatar = fileUrl(fileId);
    return "profile updated";
  }

  private Object bindIdCard(Req r) {
    State.User u = r.user();
    String name = r.get("real_name").trim(), card = r.get("id_card").trim();
    if ("1".equals(u.isRegister)) throw fail("already certified");
    if (name.isEmpty()) throw fail("please enter your real name");
    if (card.length() != 18) throw fail("the ID card number must be 18 characters");
    String areaId = r.get("area_id").trim();
    JSONObject p = state.area(r.get("province_id").trim()), c = state.area(r.get("city_id").trim()), a = state.area(areaId);
    // A city with no districts is bound with an empty area id.
    if (a == null && c != null && c.getJSONArray("son").isEmpty() && areaId.isEmpty()) {
      a = new JSONObject().fluentPut("parent", c.getString("id")).fluentPut("area_name", "");
    }
    if (p == null || c == null || a == null || !"0".equals(p.getString("parent"))
        || !p.getString("id").equals(c.getString("parent")) || !c.getString("id").equals(a.getString("parent"))) {
      throw fail("unknown area");
    }
    u.isRegister = "1";
    u.realName = name;
    u.idCard = card;
    u.provinceName = p.getString("area_name");
    u.cityName = c.getString("area_name");
    u.areaName = a.getString("area_name");
    return "certified";
  }

  /** Keeps the multipart part "file" in memory; it is served back at /files/ID. */
  private Object upload(Req r) throws IOException {
    String path = r.files().get("file");
    if (path == null) throw fail("no file uploaded");
    String id = s(state.nextId()), type = URLConnection.guessContentTypeFromName(r.get("file"));
    state.files.put(id, new State.Upload(type == null ? "application/octet-stream" : type, Files.readAllBytes(Path.of(path))));
    return obj("id", id, "signed_url", fileUrl(id));
  }

  private Object applyPartner(Req r) {
    Map<String, String> application = new LinkedHashMap<>();
    for (String f : List.of("name", "car_number", "phone", "wx_number", "address")) {
      if (r.get(f).isBlank()) throw fail("please fill in " + f);
      application.put(f, r.get(f).trim());
    }
    if (!application.get("phone").matches("1\\d{10}")) throw fail("please enter a valid 11-digit mobile number");
    application.put("uid", s(r.user().id));
    state.applications.add(application);
    return "Application received, we will contact you at " + application.get("phone");
  }


  /** exp_val: direct invitees; expertise_valid_active: certified members of the whole team. */
  private JSONObject teamInfo(State.User u) {
    State.User inviter = state.byId(u.inviteUid);
    return obj("activity_val", str(u.activity(0)), "exp_val", s(state.invitees(u).size()),
        "expertise_valid_active", s(state.certifiedTeam(u)), "min_area_active", str(state.minArea(u)),
        "share_code", u.shareCode, "share_code_img", root() + "img/share-" + u.shareCode + ".png",
        "total_active", str(state.teamActivity(u)), "invite_user", inviter == null ? null : member(inviter));
  }

  /** A team member, with the fields of both InviteUser and Invitee. */
  private JSONObject member(State.User i) {
    BigDecimal activity = i.activity(0), minArea = state.minArea(i);
    String certified = s(state.certifiedTeam(i));
    JSONObject level = state.level(activity);
    return obj("activity_val", str(activity), "base_activity_val", str(i.activity(1)), "avatar", i.avatar,
        "activate", "1", "exp_val", s(state.invitees(i).size()), "is_register", i.isRegister,
        "level_id", level.getString("id"), "level_name", level.getString("name"), "min_area_active", str(minArea),
        "min_area_active_val", str(minArea), "expertise_valid_active", certified, "valid_expertise_user_val", certified,
        "mobile", i.mobile, "nickname", i.nickname, "promotes_name", "", "created_at", time(i.createdAt));
  }

  /**
   * The user's direct invitees by total activity (activity_val), ties by sign-up time. The team screen always sends
   * both flags, each the direction its toggle shows: "1" upwards (lowest / oldest first: "Activity ↑", "Time ↑"),
   * "0" downwards (highest / newest first: "Activity ↓", "Time ↓", its defaults).
   */
  private Object teamIndex(Req r) {
    Comparator<State.User> byTime = Comparator.comparing(i -> i.createdAt);
    if (!"1".equals(r.get("order_created_at").trim())) byTime = byTime.reversed();
    Comparator<State.User> byActivity = Comparator.comparing((State.User i) -> i.activity(0));
    if (!"1".equals(r.get("order_total_active").trim())) byActivity = byActivity.reversed();
    List<State.User> list = new ArrayList<>(state.invitees(r.user()));
    list.sort(byActivity.thenComparing(byTime));
    return page(list.stream().map(this::member).toList(), r.num("page", 1), r.num("page_size", 10));
  }


  private Object banners(Req r) {
    String type = r.get("show_type").isBlank() ? "1" : r.get("show_type").trim();
    return state.banners.stream().map(o -> (JSONObject) o).filter(b -> type.equals(b.getString("show_type")))
        .sorted(Comparator.comparingInt(b -> b.getIntValue("sort")))
        .map(b -> obj("name", b.getString("name"), "show_type", type, "jump_type", b.getString("jump_type"),
            "sort", b.getString("sort"), "img_link", root() + "img/" + b.getString("img") + ".png"))
        .toList();
  }

  /** parent_area_code 0 gives a root holding the provinces; another code gives that area with its son. */
  private Object area(Req r) {
    String code = r.get("parent_area_code").trim();
    if (code.isEmpty() || code.equals("0")) return obj("area_name", "", "id", "0", "parent", "", "son", state.areas);
    JSONObject a = state.area(code);
    if (a == null) throw fail("unknown area: " + code);
    return a;
  }


  /** Checks the pay password, then the balance. */
  private static void pay(State.User u, String payPassword, BigDecimal cost) {
    if (u.payPassword == null || u.payPassword.isEmpty()) throw fail("please set a pay password first");
    if (!u.payPassword.equals(payPassword)) throw fail("wrong pay password");
    if (u.score.compareTo(cost) < 0) throw fail("insufficient points");
  }

  /** A watched ad: task_points points (rebate log) and task_activity basic activity (activity log, type 1). */
  private Object task(Req r) {
    State.User u = r.user();
    String ad = r.get("ad_id").trim();
    if (ad.isEmpty()) throw fail("missing ad_id");
    if (state.tasksDone(u) >= taskTotal()) throw fail("today's tasks are all done");
    u.taskDone++;
    state.points(u, money(state.settings.getString("task_points")), "Ad task reward", ad);
    state.activity(u, 1, money(state.settings.getString("task_activity")), "Ad task");
    return obj("score_num", str(u.score), "task_done", s(u.taskDone), "task_total", s(taskTotal()));
  }

  private Object buyShopItem(Req r) {
    JSONObject item = state.shopItem(r.get("point_shop_id").trim());
    if (item == null) throw fail("no such item");
    if (!"1".equals(item.getString("status"))) throw fail("this item is not available yet");
    BigDecimal cost = money(item.getString("num"));
    pay(r.user(), r.get("pay_pwd"), cost);
    state.points(r.user(), cost.negate(), "Point shop: " + item.getString("title"), s(state.nextId()));
    return "Exchanged for " + item.getString("title");
  }

  private Object exchangePoints(Req r) {
    BigDecimal n = r.get("point").trim().matches("\\d+(\\.\\d+)?") ? money(r.get("point").trim()) : money("0");
    if (n.signum() <= 0) throw fail("please enter a valid number of points");
    if (n.compareTo(r.user().score) > 0) throw fail("insufficient points");
    state.points(r.user(), n.negate(), "Points exchange", s(state.nextId()));
    return "Exchanged " + str(n) + " points";
  }

  private Object rebateLog(Req r) {
    State.User u = r.user();
    List<JSONObject> rows = newestFirst(u.logs).stream().map(e -> obj("id", s(e.id), "uid", s(u.id),
        "calculate_type", e.calculateType, "num", str(e.num), "num_before", str(e.before), "num_after", str(e.after),
        "remark", e.remark, "order_id", e.orderId, "type", "1", "created_at", time(e.createdAt),
        "updated_at", time(e.createdAt))).toList();
    return obj("point_list", page(rows, r.num("page", 1), r.num("limit", 10)), "point_num", str(u.score));
  }

  /** Activity of one type (1 basic, 2 other): its total (activity_val), today's part (activity_add_val), entries. */
  private Object activityLog(Req r) {
    State.User u = r.user();
    int type = r.num("type", 1) == 2 ? 2 : 1;
    List<State.Entry> entries = newestFirst(u.activities).stream().filter(e -> e.type == type).toList();
    BigDecimal today = entries.stream().filter(e -> e.createdAt.toLocalDate().equals(LocalDate.now()))
        .map(e -> e.num).reduce(money("0"), BigDecimal::add);
    List<JSONObject> rows = entries.stream().map(e -> obj("calculate_type", e.calculateType,
        "created_at", time(e.createdAt), "num", str(e.num), "remark", e.remark)).toList();
    return obj("activity_val", str(u.activity(type)), "activity_add_val", str(today),
        "items", page(rows, r.num("page", 1), r.num("page_size", 10)));
  }


  /**
   * No query: the catalogue, each contract with user_total (ongoing ones the user holds), and count
   * [ongoing, ended]. With type (0 ongoing, 1 ended), page, limit: a page of the user's contracts, newest first.
   */
  private Object contracts(Req r) {
    State.User u = r.user();
    List<Integer> count = List.of((int) u.holding(null, false), (int) u.holding(null, true));
    if (!r.p().containsKey("type") && !r.p().containsKey("page") && !r.p().containsKey("limit")) {
      List<JSONObject> list = state.contracts.stream().map(o -> {
        JSONObject c = (JSONObject) ((JSONObject) o).clone();
        c.put("user_total", s(u.holding(c.getString("id"), false)));
        return c;
      }).toList();
      return obj("count", count, "list", list);
    }
    String type = r.get("type").trim().isEmpty() ? "0" : r.get("type").trim();
    if (!type.equals("0") && !type.equals("1")) throw fail("type must be 0 (ongoing) or 1 (ended)");
    List<JSONObject> rows = u.holdings.stream().filter(h -> h.ended() == type.equals("1"))
        .sorted(Comparator.comparing((State.Holding h) -> h.createdAt).reversed()).map(h -> {
      JSONObject c = h.contract;
      return obj("id", s(h.id), "uid", s(u.id), "cid", c.getString("id"), "c_name", c.getString("name"),
          "c_profit", c.getString("total_profit"), "c_term", c.getString("term"), "buy_money", c.getString("cost"),
          "release", str(h.released()), "status", h.ended() ? "1" : "0", "created_at", time(h.createdAt),
          "updated_at", time(h.createdAt), "exp_at", time(h.expAt()), "type", obj("id", h.type.equals("Gift") ? "2" : "1", "name", h.type),
          "cons", obj("id", c.getString("id"), "active", c.getString("active")));
    }).toList();
    return obj("count", count, "list", page(rows, r.num("page", 1), r.num("limit", 10)));
  }

  /** Checks pay password, balance and places left (num vs ongoing holdings), then takes the cost. */
  private Object buyContract(Req r) {
    State.User u = r.user();
    JSONObject c = state.contract(r.get("contracts_rules_id").trim());
    if (c == null) throw fail("no such contract");
    BigDecimal cost = money(c.getString("cost"));
    pay(u, r.get("pay_pwd"), cost);
    if (u.holding(c.getString("id"), false) >= c.getIntValue("num")) throw fail("no places left for this contract");
    State.Holding h = state.hold(u, c);
    state.points(u, cost.negate(), "Contract: " + c.getString("name"), s(h.id));
    state.activity(u, 2, money(c.getString("active")), "Contract: " + c.getString("name"));
    return "Bought " + c.getString("name");
  }
}
