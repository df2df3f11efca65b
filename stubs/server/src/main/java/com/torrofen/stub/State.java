// Stand-in for the app's REST API server, used for runs and tests on this machine: its in-memory state.
package com.torrofen.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * Everything the stand-in knows, seeded from seed.json: catalogue data (areas, banners, contracts, point-shop
 * items, basic info, settings) stays as the seed's JSON; accounts are modelled below. Lock on it to use it.
 */
public final class State {
  public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final SecureRandom RANDOM = new SecureRandom();

  public static final class User {
    public int id, inviteUid, taskDone;
    public String mobile, password, payPassword, deviceId, shareCode, nickname, sex = "0", avatar = "";
    public String isRegister = "0", realName = "", idCard = "", provinceName = "", cityName = "", areaName = "";
    public BigDecimal score = money("0");
    public LocalDate taskDay = LocalDate.now();
    public LocalDateTime createdAt = LocalDateTime.now();
    public boolean boughtContract;
    public final List<Holding> holdings = new ArrayList<>();
    /** Rebate (points) log and activity log, oldest first. */
    public final List<Entry> logs = new ArrayList<>(), activities = new ArrayList<>();

    /** Total activity (type 0) or that of one type (1 basic, 2 other). */
    public BigDecimal activity(int type) {
      return activities.stream().filter(e -> type == 0 || e.type == type).map(e -> e.num).reduce(money("0"), BigDecimal::add);
    }

    /** Contracts held, ongoing or ended, of one id or (null) all. */
    public long holding(String contractId, boolean ended) {
      return holdings.stream().filter(h -> h.ended() == ended && (contractId == null || contractId.equals(h.contract.getString("id")))).count();
    }
  }

  /** A contract bought ("Exchange") or gifted ("Gift") to a user; it ends `term` days after. */
  public static final class Holding {
    public int id;
    public String type = "Exchange";
    public JSONObject contract;
    public LocalDateTime createdAt = LocalDateTime.now();

    public LocalDateTime expAt() { return createdAt.plusDays(contract.getIntValue("term")); }

    public boolean ended() { return !LocalDateTime.now().isBefore(expAt()); }

    /** Profit released so far: day_profit for each whole day held, up to the term. */
    public BigDecimal released() {
      long days = Math.min(ChronoUnit.DAYS.between(createdAt, LocalDateTime.now()), contract.getIntValue("term"));
      return money(contract.getString("day_profit")).multiply(BigDecimal.valueOf(Math.max(0, days)));
    }
  }

  /** A line of the rebate log (type 0; calculate_type "1" plus, "2" minus) or activity log (type 1 basic, 2 other). */
  public static final class Entry {
    public int id, type;
    public String calculateType, remark, orderId = "";
    public BigDecimal num, before, after;
    public LocalDateTime createdAt = LocalDateTime.now();
  }

  public record Upload(String contentType, byte[] bytes) {}

  public final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
  /** Last SMS code sent, keyed "mobile|type" (type "1" sign-up, "2" the rest). */
  public final Map<String, String> smsCodes = new HashMap<>();
  public final Map<String, Upload> files = new LinkedHashMap<>();
  /** Partner applications (POST work), each with the applying uid. */
  public final List<Map<String, String>> applications = new ArrayList<>();
  public final JSONObject settings, basicInfo;
  public final JSONArray areas, banners, contracts, pointShop;
  private int seq = 1000;

  State(JSONObject seed) {
    settings = seed.getJSONObject("settings");
    basicInfo = seed.getJSONObject("basic_info");
    areas = seed.getJSONArray("areas");
    banners = seed.getJSONArray("banners");
    contracts = seed.getJSONArray("contracts");
    pointShop = seed.getJSONArray("point_shop");
    fixAreas(areas, "0");
    for (JSONObject s : seed.getJSONArray("users").toJavaList(JSONObject.class)) {
      User u = addUser(s.getString("mobile"), s.getString("password"), byShareCode(s.getString("invited_by")));
      u.shareCode = s.getString("share_code");
      u.payPassword = s.getString("pay_password");
      u.nickname = s.getString("nickname");
      u.sex = s.getString("sex");
      u.createdAt = LocalDateTime.now().minusDays(s.getIntValue("days_ago"));
      if (s.containsKey("area_ids")) {
        List<String> ids = s.getJSONArray("area_ids").toJavaList(String.class);
        u.isRegister = "1";
        u.realName = s.getString("real_name");
        u.idCard = s.getString("id_card");
        u.provinceName = area(ids.get(0)).getString("area_name");
        u.cityName = area(ids.get(1)).getString("area_name");
        u.areaName = area(ids.get(2)).getString("area_name");
      }
      if (money(s.getString("score")).signum() > 0) points(u, money(s.getString("score")), "Opening balance", "").createdAt = u.createdAt;
      if (money(s.getString("activity")).signum() > 0) activity(u, 1, money(s.getString("activity")), "Opening activity").createdAt = u.createdAt;
      for (JSONObject h : s.containsKey("holdings") ? s.getJSONArray("holdings").toJavaList(JSONObject.class) : List.<JSONObject>of()) {
        Holding held = hold(u, contract(h.getString("contract")));
        held.createdAt = LocalDateTime.now().minusDays(h.getIntValue("days_ago"));
        held.type = h.getOrDefault("type", held.type).toString();
      }
    }
  }

  /** A fresh state from the seed.json on the class path. */
  public static State seed() {
    try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
      return new State(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static BigDecimal money(String s) { return new BigDecimal(s).setScale(2, RoundingMode.HALF_UP); }

  public int nextId() { return ++seq; }

  /** The account with that mobile, or null. */
  public User user(String mobile) { return mobile == null ? null : users.get(mobile.trim()); }

  public User byId(int id) { return users.values().stream().filter(u -> u.id == id).findFirst().orElse(null); }

  public User byShareCode(String code) {
    return code == null ? null : users.values().stream().filter(u -> code.trim().equalsIgnoreCase(u.shareCode)).findFirst().orElse(null);
  }

  public List<User> invitees(User u) { return users.values().stream().filter(i -> i.inviteUid == u.id).toList(); }

  public JSONObject contract(String id) { return find(contracts, id); }

  public JSONObject shopItem(String id) { return find(pointShop, id); }

  private static JSONObject find(JSONArray list, String id) {
    return list.stream().map(o -> (JSONObject) o).filter(o -> o.getString("id").equals(id)).findFirst().orElse(null);
  }

  /** The area (at any depth) with that id, or null. */
  public JSONObject area(String id) { return findArea(areas, id); }

  private static JSONObject findArea(JSONArray list, String id) {
    for (Object o : list) {
      JSONObject a = (JSONObject) o, found = a.getString("id").equals(id) ? a : findArea(a.getJSONArray("son"), id);
      if (found != null) return found;
    }
    return null;
  }

  /** Sets each area's parent id ("0" for provinces) and gives leaves an empty son. */
  private static void fixAreas(JSONArray list, String parent) {
    for (Object o : list) {
      JSONObject a = (JSONObject) o;
      a.put("parent", parent);
      a.putIfAbsent("son", new JSONArray());
      fixAreas(a.getJSONArray("son"), a.getString("id"));
    }
  }

  /** Creates an account under its inviter (may be null) with a new unique share code. */
  public User addUser(String mobile, String password, User inviter) {
    User u = new User();
    u.id = nextId();
    u.mobile = mobile;
    u.password = password;
    u.inviteUid = inviter == null ? 0 : inviter.id;
    u.nickname = "User" + mobile.substring(Math.max(0, mobile.length() - 4));
    String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    while (u.shareCode == null || byShareCode(u.shareCode) != null) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < 6; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
      u.shareCode = b.toString();
    }
    users.put(mobile, u);
    return u;
  }

  /** Adds (delta > 0) or takes (delta < 0) points and writes the rebate log entry. */
  public Entry points(User u, BigDecimal delta, String remark, String orderId) {
    Entry e = entry(u.logs, 0, delta.abs(), remark);
    e.calculateType = delta.signum() < 0 ? "2" : "1";
    e.before = u.score;
    u.score = u.score.add(delta).setScale(2, RoundingMode.HALF_UP);
    e.after = u.score;
    e.orderId = orderId;
    return e;
  }

  public Entry activity(User u, int type, BigDecimal num, String remark) { return entry(u.activities, type, num, remark); }

  private Entry entry(List<Entry> list, int type, BigDecimal num, String remark) {
    Entry e = new Entry();
    e.id = nextId();
    e.type = type;
    e.calculateType = "1";
    e.num = num.setScale(2, RoundingMode.HALF_UP);
    e.remark = remark;
    list.add(e);
    return e;
  }

  public Holding hold(User u, JSONObject contract) {
    Holding h = new Holding();
    h.id = nextId();
    h.contract = contract;
    u.holdings.add(h);
    u.boughtContract = true;
    return h;
  }

  /** Tasks done today; the counter starts again each day. */
  public int tasksDone(User u) {
    if (!LocalDate.now().equals(u.taskDay)) {
      u.taskDay = LocalDate.now();
      u.taskDone = 0;
    }
    return u.taskDone;
  }

  /** Level (id, name) for a total activity: the last of settings.levels whose min it reaches. */
  public JSONObject level(BigDecimal activity) {
    return settings.getJSONArray("levels").toJavaList(JSONObject.class).stream()
        .filter(l -> activity.compareTo(new BigDecimal(l.getString("min"))) >= 0).reduce((a, b) -> b).orElseThrow();
  }

  /** Activity of a user's whole team below it (all levels). */
  public BigDecimal teamActivity(User u) { return invitees(u).stream().map(this::branch).reduce(money("0"), BigDecimal::add); }

  /** One branch of a team: the invitee's own activity plus its team's. */
  public BigDecimal branch(User i) { return i.activity(0).add(teamActivity(i)); }

  /** "Small area" activity: the team's total less its biggest branch. */
  public BigDecimal minArea(User u) {
    return teamActivity(u).subtract(invitees(u).stream().map(this::branch).max(BigDecimal::compareTo).orElse(money("0")));
  }

  /** Certified accounts in a user's whole team (all levels). */
  public int certifiedTeam(User u) {
    return invitees(u).stream().mapToInt(i -> ("1".equals(i.isRegister) ? 1 : 0) + certifiedTeam(i)).sum();
  }
}
