// Stands in for the Shuv backend's command handler: the one "/api/" endpoint behind the app's nine
// https://www.*.example/api/ hosts. Each command (form field "command", POSTed as a URL-encoded
// form, or in the query for the GET commands is_member and get_ad) is answered from State with
// the exact body the app's task classes parse: plain words ("success", "yes", "error_...") with no
// trailing newline, "success|Name|blocked..." for login, JSON for the lists.
// accept_shuv (AcceptTask) takes username, password, shuv_id, assignment_id and mode ("always",
// "once" or "ignore") and answers "success" or an error text.
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers one backend command per call. handle holds the lock on State for the whole command, so
 * two commands handled here never interleave, and run picks the handler from the command field.
 * sign_up, reset_pwd, check_users, is_member and get_ad need no login. Every other name first
 * passes username and password to State.login and gets error_invalid_credentials when that returns
 * null, so even an unknown command must carry valid credentials before it reaches
 * error_unknown_command. Handlers work directly on the shared State: users, messages, assignments,
 * items, stored objects and issued credentials. An assignment's status is 0 while pending, 1 when
 * the target accepts it once and 2 when the target accepts that sender always; -1 appears only in
 * the answer to a take-back. Library lists are cut into pages of 50, and a page past the end gives
 * an empty list.
 */
final class Api {
  private static final int PAGE = 50;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final State s;
  private final Map<String, String> p;

  private Api(State s, Map<String, String> p) {
    this.s = s;
    this.p = p;
  }

  static String handle(State state, Map<String, String> params) {
    synchronized (state) {
      return new Api(state, params).run(params.get("command"));
    }
  }

  private String run(String command) {
    if ("sign_up".equals(command)) return signUp();
    if ("reset_pwd".equals(command)) return resetPassword();
    if ("check_users".equals(command)) return checkUsers();
    if ("is_member".equals(command)) return s.users.containsKey(p.get("user_to_search")) ? "yes" : "no";
    if ("get_ad".equals(command)) return s.ads.isEmpty() ? "error_no_ad" : s.ads.get(0);
    State.User u = s.login(p.get("username"), p.get("password"));
    if (u == null) return "error_invalid_credentials";
    if ("login".equals(command)) return login(u);
    if ("logout".equals(command)) return "success";
    if ("invite".equals(command)) return invite(u);
    if ("block".equals(command)) return block(u);
    if ("send_message".equals(command)) return sendMessage(u);
    if ("get_messages".equals(command)) return getMessages(u);
    if ("delete_messages".equals(command)) return deleteMessages(u);
    if ("call_notify".equals(command)) return callNotify(u);
    if ("get_assignments".equals(command)) return getAssignments(u);
    if ("assign_ringtone".equals(command)) return assign(u);
    if ("accept_shuv".equals(command)) return accept(u);
    if ("get_library".equals(command)) return library(u);
    if ("get_upload_creds".equals(command)) return uploadCreds();
    if ("upload_shuv".equals(command)) return uploadShuv(u);
    if ("delete_shuv".equals(command)) return deleteShuv(u);
    if ("upload_stats".equals(command)) return uploadStats();
    if ("verifyiab".equals(command)) return "error_verification_failed";
    return "error_unknown_command";
  }

  /** The app URL-encodes some values itself before the form encodes them again. */
  private String twice(String name) {
    try {
      return URLDecoder.decode(p.get(name) == null ? "" : p.get(name), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean validEmail(String email) {
    return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  private String signUp() {
    String username = p.get("username");
    String email = p.get("email").trim();
    if (!username.matches("[a-z0-9._-]{3,32}")) return "error_username_invalid";
    if (!validEmail(email)) return "error_email_invalid";
    if (s.users.containsKey(username)) return "error_username_already_taken";
    for (State.User u : s.users.values()) {
      if (u.email.equalsIgnoreCase(email)) return "error_email_already_used";
    }
    s.addUser(username, p.get("password"), p.get("firstname"), p.get("lastname"), email, p.get("phone"));
    return "success";
  }

  private String resetPassword() {
    String who = p.get("username");
    for (State.User u : s.users.values()) {
      if (u.username.equals(who) || u.email.equalsIgnoreCase(who)) {
        s.resets.add(new String[] { u.username, u.email, String.valueOf(State.now()) });
        return "success";
      }
    }
    return "error_user_not_found";
  }

  private String checkUsers() {
    List<?> emails = (List<?>) Json.read(twice("emails_to_check"));
    List<?> phones = (List<?>) Json.read(twice("phones_to_check"));
    List<Object> found = new ArrayList<Object>();
    for (State.User u : s.users.values()) {
      boolean known = phones.contains(u.phone) || phones.contains(u.username);
      for (Object e : emails) {
        known |= u.email.equalsIgnoreCase((String) e);
      }
      if (known) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("username", u.username);
        m.put("firstname", u.first);
        m.put("lastname", u.last);
        found.add(m);
      }
    }
    return Json.write(found);
  }

  private String login(State.User u) {
    StringBuilder body = new StringBuilder("success|").append(u.first).append(' ').append(u.last);
    if ("yes".equals(p.get("include_blocked"))) {
      for (String b : u.blocked) {
        body.append('|').append(b);
      }
    }
    return body.toString();
  }

  private String invite(State.User u) {
    String email = p.get("email").trim();
    if (!validEmail(email)) return "error_email_invalid";
    s.invites.add(new String[] { u.username, email, String.valueOf(State.now()) });
    return "success";
  }

  private String block(State.User u) {
    if ("on".equals(p.get("block_state"))) {
      u.blocked.add(p.get("block_target"));
    } else {
      u.blocked.remove(p.get("block_target"));
    }
    return "success";
  }

  private String sendMessage(State.User u) {
    State.User to = s.users.get(p.get("msg_target"));
    if (to == null) return "error_user_not_found";
    if (!to.blocked.contains(u.username)) {
      s.addMessage(u.username, to.username, twice("msg_body"), 0, State.now());
    }
    return "success";
  }

  private String getMessages(State.User u) {
    List<Object> list = new ArrayList<Object>();
    for (State.Message m : s.messages) {
      if (m.to.equals(u.username) && (m.nonMsg == 0 || "1".equals(p.get("non_msg")))) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("id", m.id);
        o.put("from", m.from);
        o.put("body", m.body);
        o.put("time", m.time);
        o.put("non_msg", m.nonMsg);
        list.add(o);
      }
    }
    return Json.write(list);
  }

  private String deleteMessages(State.User u) {
    List<String> ids = Arrays.asList(p.get("messages_to_delete").split(","));
    for (Iterator<State.Message> it = s.messages.iterator(); it.hasNext();) {
      State.Message m = it.next();
      if (m.to.equals(u.username) && ids.contains(String.valueOf(m.id))) it.remove();
    }
    return "success";
  }

  /**
   * A call the target did not take: it gets an event message from the caller. call_type is the
   * event's type (0 a call, else a picture) and call_extra its data line; a call without one
   * carries the caller's accepted shuv for the target, if any.
   */
  private String callNotify(State.User u) {
    State.User to = s.users.get(p.get("call_target"));
    if (to == null) return "error_user_not_found";
    int type = Integer.parseInt(p.get("call_type"));
    String data = p.get("call_extra");
    State.Assignment a = s.assignment(u.username, to.username);
    if (data == null && type == 0 && a != null && a.status > 0) data = s.shuvLine(a);
    if (!to.blocked.contains(u.username)) {
      s.addMessage(u.username, to.username, State.eventBody(type, data), 1, State.now());
    }
    return "success";
  }

  private static Map<String, Object> entry(State.Assignment a, int status) {
    Map<String, Object> o = new LinkedHashMap<String, Object>();
    o.put("id", a.id);
    o.put("status", status);
    o.put("time", a.time);
    o.put("from", a.from);
    o.put("to", a.to);
    return o;
  }

  private String getAssignments(State.User u) {
    List<Object> list = new ArrayList<Object>();
    for (State.Assignment a : s.assignments) {
      if (a.from.equals(u.username) || a.to.equals(u.username)) {
        State.Item i = s.item(String.valueOf(a.shuvId));
        Map<String, Object> o = entry(a, a.status);
        o.put("shuv_id", i.id);
        o.put("shuv_title", i.title);
        o.put("shuv_artist", i.artist);
        o.put("shuv_duration", i.duration);
        o.put("shuv_cover_fn", i.cFn);
        o.put("shuv_music_fn", i.mFn);
        o.put("shuv_licensed", i.licensed);
        list.add(o);
      }
    }
    return Json.write(list);
  }

  /**
   * assign_target and assign_type are parallel '|' lists; type 1 gives the target this shuv from
   * the user (one per sender and target, pending unless the target accepts this sender always),
   * type 0 takes it back and answers the entry with status -1. Unknown targets and targets that
   * blocked the user get no entry.
   */
  private String assign(State.User u) {
    State.Item item = s.item(p.get("assign_shuv"));
    if (item == null) return "error_shuv_not_found";
    String[] targets = p.get("assign_target").split("\\|");
    String[] types = p.get("assign_type").split("\\|");
    List<Object> list = new ArrayList<Object>();
    for (int n = 0; n < targets.length; n++) {
      State.User to = s.users.get(targets[n]);
      if (to == null || to.blocked.contains(u.username)) continue;
      State.Assignment old = s.assignment(u.username, to.username);
      if ("1".equals(types[n])) {
        s.assignments.remove(old);
        State.Assignment a = s.addAssignment(u.username, to.username, item.id, to.alwaysFrom.contains(u.username) ? 2 : 0,
            State.now());
        list.add(entry(a, a.status));
      } else if (old != null && old.shuvId == item.id) {
        s.assignments.remove(old);
        list.add(entry(old, -1));
      }
    }
    return Json.write(list);
  }

  private String accept(State.User u) {
    State.Assignment a = null;
    for (State.Assignment x : s.assignments) {
      if (String.valueOf(x.id).equals(p.get("assignment_id")) && String.valueOf(x.shuvId).equals(p.get("shuv_id"))
          && x.to.equals(u.username)) {
        a = x;
      }
    }
    if (a == null) return "error_assignment_not_found";
    String mode = p.get("mode");
    if ("always".equals(mode)) {
      a.status = 2;
      u.alwaysFrom.add(a.from);
    } else if ("once".equals(mode)) {
      a.status = 1;
    } else if ("ignore".equals(mode)) {
      s.assignments.remove(a);
      u.alwaysFrom.remove(a.from);
    } else {
      return "error_invalid_mode";
    }
    return "success";
  }

  private static Map<String, Object> track(State.Item i) {
    Map<String, Object> o = new LinkedHashMap<String, Object>();
    o.put("id", i.id);
    o.put("title", i.title);
    o.put("artist", i.artist);
    o.put("duration", i.duration);
    o.put("c_fn", i.cFn);
    o.put("m_fn", i.mFn);
    o.put("licensed", i.licensed);
    return o;
  }

  private static Map<String, Object> row(String key, String value, String cFn) {
    Map<String, Object> o = new LinkedHashMap<String, Object>();
    o.put(key, value);
    o.put("c_fn", cFn);
    return o;
  }

  private static List<Object> page(List<Object> all, int page, int slide) {
    int from = Math.max(0, Math.min(all.size(), (page - 1) * PAGE + slide));
    return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + PAGE)));
  }

  /**
   * The sound library, one list per tab key (UserData.tabKeys). The first load (no lib_type)
   * answers an object with page 1 of every list; later loads answer page lib_page of lib_type's
   * list, filtered by lib_genre (a tone category, or a music genre) and lib_artist.
   */
  private String library(State.User u) {
    String type = p.get("lib_type");
    if (type == null) {
      Map<String, Object> all = new LinkedHashMap<String, Object>();
      for (String key : new String[] { "featured", "popular", "recorded", "category", "genre", "sfx", "artist", "music" }) {
        all.put(key, page(list(u, key, "", "", ""), 1, 0));
      }
      return Json.write(all);
    }
    int slide = "recorded".equals(type) ? Integer.parseInt(p.get("lib_slide")) : 0;
    return Json.write(page(list(u, type, twice("lib_genre"), twice("lib_artist"), twice("lib_query").toLowerCase()),
        Integer.parseInt(p.get("lib_page")), slide));
  }

  private List<Object> list(State.User u, String type, String genre, String artist, String query) {
    List<Object> out = new ArrayList<Object>();
    List<String> seen = new ArrayList<String>();
    List<State.Item> items = new ArrayList<State.Item>(s.items);
    if ("popular".equals(type)) {
      Collections.sort(items, new Comparator<State.Item>() {
        public int compare(State.Item a, State.Item b) {
          return Long.compare(score(b), score(a));
        }
      });
    } else if ("recorded".equals(type)) {
      Collections.reverse(items);
    }
    for (State.Item i : items) {
      boolean tone = "tone".equals(i.kind);
      boolean music = "music".equals(i.kind);
      boolean own = u.username.equals(i.owner);
      if ("featured".equals(type) && i.featured || "popular".equals(type) && (tone || music)
          || "recorded".equals(type) && own
          || "sfx".equals(type) && tone && (genre.isEmpty() || genre.equals(i.artist))
          || "music".equals(type) && music && (genre.isEmpty() || genre.equals(i.genre)) && (artist.isEmpty() || artist.equals(i.artist))
          || "search".equals(type) && (tone || music || own)
              && (i.title.toLowerCase().contains(query) || i.artist.toLowerCase().contains(query))) {
        out.add(track(i));
      } else if ("category".equals(type) && tone && !seen.contains(i.artist)) {
        seen.add(i.artist);
        out.add(row("artist", i.artist, i.cFn));
      } else if ("genre".equals(type) && music && !seen.contains(i.genre)) {
        seen.add(i.genre);
        out.add(row("genre", i.genre, i.cFn));
      } else if ("artist".equals(type) && music && (genre.isEmpty() || genre.equals(i.genre)) && !seen.contains(i.artist)) {
        seen.add(i.artist);
        out.add(row("artist", i.artist, i.cFn));
      }
    }
    return out;
  }

  private long score(State.Item i) {
    long n = i.plays;
    for (State.Assignment a : s.assignments) {
      if (a.shuvId == i.id) n++;
    }
    return n;
  }

  private static String random(String chars, int length) {
    StringBuilder b = new StringBuilder();
    for (int n = 0; n < length; n++) {
      b.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }
    return b.toString();
  }

  /** Session credentials for S3 PUTs; expires is the epoch second they stop working. */
  private String uploadCreds() {
    State.Creds c = new State.Creds();
    c.token = random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 64);
    c.expires = State.now() + 3600;
    s.creds.add(c);
    Map<String, Object> o = new LinkedHashMap<String, Object>();
    o.put("key", "ASIA" + random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16));
    o.put("secret", random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40));
    o.put("token", c.token);
    o.put("expires", c.expires);
    return Json.write(o);
  }

  private String uploadShuv(State.User u) {
    String key = p.get("shuv_key");
    if (!s.objects.containsKey("music.voicenotes.example/" + key + ".mp3")) return "error_upload_not_found";
    State.Item i = s.addItem("custom", p.get("shuv_title"), u.first + " " + u.last, null, Integer.parseInt(p.get("shuv_duration")),
        "custom", key, 0, u.username);
    return Json.write(track(i));
  }

  private String deleteShuv(State.User u) {
    State.Item i = s.item(p.get("shuv_id"));
    if (i == null || !u.username.equals(i.owner)) return "error_not_allowed";
    s.items.remove(i);
    s.objects.remove("music.voicenotes.example/" + i.mFn + ".mp3");
    for (Iterator<State.Assignment> it = s.assignments.iterator(); it.hasNext();) {
      if (it.next().shuvId == i.id) it.remove();
    }
    return "success";
  }

  private String uploadStats() {
    for (Object day : (List<?>) Json.read(p.get("stats"))) {
      for (Object o : (List<?>) ((Map<?, ?>) day).get("items")) {
        Map<?, ?> m = (Map<?, ?>) o;
        State.Item i = s.item(String.valueOf(m.get("id")));
        if (i != null) i.plays += ((Number) m.get("num")).longValue();
      }
    }
    return "success";
  }
}
