// Stands in for the Shuv backend's database: the users (username, password, names, phone, e-mail,
// the numbers each one blocked, the senders whose shuvs each one accepts always), the sound library
// (tones in categories, licensed music in genres and artists, the users' own recordings), the
// messages waiting for each user, the shuv assignments between users, the S3 objects and upload
// credentials, invites, password-reset requests, stats and ads. All of it lives in memory for the
// life of the JVM; every StubServer handler reads and changes it while holding its lock.
// Other stand-ins in this package (the SIP registrar and STUN responder) reach it through
// StubServer.state(); password(username) gives a user's password, or null for an unknown user.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class State {
  static final class User {
    String username, password, first, last, email, phone;
    final Set<String> blocked = new LinkedHashSet<String>();
    final Set<String> alwaysFrom = new HashSet<String>();
  }

  static final class Item {
    int id, duration, licensed;
    String kind, title, artist, genre, cFn, mFn, owner;
    boolean featured;
    long plays;
  }

  static final class Message {
    int id, time, nonMsg;
    String from, to, body;
  }

  static final class Assignment {
    int id, status, time, shuvId;
    String from, to;
  }

  static final class Creds {
    String token;
    int expires;
  }

  final Map<String, User> users = new LinkedHashMap<String, User>();
  final List<Item> items = new ArrayList<Item>();
  final List<Message> messages = new ArrayList<Message>();
  final List<Assignment> assignments = new ArrayList<Assignment>();
  final Map<String, byte[]> objects = new HashMap<String, byte[]>();
  final List<Creds> creds = new ArrayList<Creds>();
  final List<String[]> invites = new ArrayList<String[]>();
  final List<String[]> resets = new ArrayList<String[]>();
  final List<String> ads = new ArrayList<String>();
  private int nextId = 100;

  /** The password of a known user, or null when no such user exists. */
  public synchronized String password(String username) {
    User u = users.get(username);
    return u == null ? null : u.password;
  }

  static int now() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  private int newId() {
    return nextId++;
  }

  User login(String username, String password) {
    User u = username == null ? null : users.get(username);
    return u != null && u.password.equals(password) ? u : null;
  }

  Item item(String id) {
    for (Item i : items) {
      if (String.valueOf(i.id).equals(id)) return i;
    }
    return null;
  }

  Assignment assignment(String from, String to) {
    for (Assignment a : assignments) {
      if (a.from.equals(from) && a.to.equals(to)) return a;
    }
    return null;
  }

  /**
   * The line the app shows for a call event with a shuv (ConversationAdapter, PlayToneListener): after
   * "Shuv: ", eight fields split on '|': [3] the bottom label, [4] the top label, [7] the MP3 name.
   */
  String shuvLine(Assignment a) {
    Item i = item(String.valueOf(a.shuvId));
    return "Shuv: " + a.id + "|" + i.id + "|" + i.licensed + "|" + i.artist + "|" + i.title + "|" + i.duration + "|"
        + i.cFn + "|" + i.mFn;
  }

  /** A call or picture event as a message body (ConversationAdapter): type 0 a call with its shuv line, else a picture. */
  static String eventBody(int type, String data) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("incoming", Boolean.TRUE);
    body.put("type", type);
    if (data != null) body.put("data", data);
    return Json.write(body);
  }

  User addUser(String username, String password, String first, String last, String email, String phone) {
    User u = new User();
    u.username = username;
    u.password = password;
    u.first = first;
    u.last = last;
    u.email = email;
    u.phone = phone;
    users.put(username, u);
    return u;
  }

  Item addItem(String kind, String title, String artist, String genre, int duration, String cFn, String mFn, int licensed,
      String owner) {
    Item i = new Item();
    i.id = newId();
    i.kind = kind;
    i.title = title;
    i.artist = artist;
    i.genre = genre;
    i.duration = duration;
    i.cFn = cFn;
    i.mFn = mFn == null ? kind + "_" + i.id : mFn;
    i.licensed = licensed;
    i.owner = owner;
    items.add(i);
    return i;
  }

  Message addMessage(String from, String to, String body, int nonMsg, int time) {
    Message m = new Message();
    m.id = newId();
    m.from = from;
    m.to = to;
    m.body = body;
    m.nonMsg = nonMsg;
    m.time = time;
    messages.add(m);
    return m;
  }

  Assignment addAssignment(String from, String to, int shuvId, int status, int time) {
    Assignment a = new Assignment();
    a.id = newId();
    a.from = from;
    a.to = to;
    a.shuvId = shuvId;
    a.status = status;
    a.time = time;
    assignments.add(a);
    return a;
  }

  private static final String[][] TONES = {
    { "Animals", "Cat Meow", "Dog Bark", "Cow Moo", "Duck Quack", "Frog Croak", "Goat Bleat", "Horse Neigh", "Lion Roar",
      "Owl Hoot", "Pig Oink", "Rooster Crow", "Sheep Baa", "Wolf Howl", "Crow Caw", "Bee Buzz" },
    { "Alarms", "Fire Bell", "Siren", "Klaxon", "Buzzer", "Beep Beep", "Church Bell", "Ship Horn", "Car Horn",
      "Smoke Alarm", "Red Alert", "Wake Up", "Air Raid", "Bike Bell", "Door Bell", "Old Phone" },
    { "Funny", "Boing", "Drum Roll", "Sad Trombone", "Slide Whistle", "Rimshot", "Kazoo", "Duck Call", "Cuckoo",
      "Burp", "Squeak", "Spring", "Pop", "Honk Honk", "Clown Horn", "Whoopee" },
    { "Voices", "Hello There", "Pick Up", "It's Me", "Answer Please", "Ring Ring", "Hey You", "Guess Who",
      "Call Me Back", "Yoo Hoo", "Knock Knock", "Surprise", "Good Morning", "Good Night", "Hi Mom", "Psst" },
  };

  private static final String[][] MUSIC = {
    { "Rock", "The Static Pines", "Northbound", "Gravel Road", "Last Light" },
    { "Rock", "Iron Lanterns", "Copper Sky", "Night Shift", "Slow Burn" },
    { "Jazz", "Mila Grant Trio", "Blue Corner", "Late Tram", "Velvet Steps" },
    { "Jazz", "Blue Harbor", "Harbor Lights", "Rainy Pier", "Soft Brass" },
    { "Pop", "Nova Lane", "Paper Hearts", "Summer Call", "Neon Bloom" },
    { "Pop", "Echo Avenue", "Ring Me Up", "Golden Hour", "Stay Awake" },
  };

  /** The users, library and traffic a fresh server starts with (listed in StubServer's top comment). */
  void seed() {
    int t = now();
    User ann = addUser("15550001111", "shuv1111", "Ann", "Smith", "ann@mail.example", "15550001111");
    addUser("15550002222", "shuv2222", "Bob", "Jones", "bob@mail.example", "15550002222");
    addUser("15550003333", "shuv3333", "Cara", "Lee", "cara@mail.example", "15550003333");
    addUser("15550004444", "shuv4444", "Dan", "Brown", "dan@mail.example", "15550004444");
    ann.blocked.add("15550004444");

    for (int c = 0; c < TONES.length; c++) {
      for (int n = 1; n < TONES[c].length; n++) {
        Item i = addItem("tone", TONES[c][n], TONES[c][0], null, 3 + (n * 7) % 10, "tone_" + c + "_" + n, null, 0, null);
        i.featured = n == 1;
      }
    }
    for (int a = 0; a < MUSIC.length; a++) {
      for (int n = 2; n < MUSIC[a].length; n++) {
        Item i = addItem("music", MUSIC[a][n], MUSIC[a][1], MUSIC[a][0], 20 + (a * 3 + n) % 11,
            "artist_" + a, null, 1, null);
        i.featured = n == 2 && a % 2 == 0;
      }
    }
    Item hello = addItem("custom", "Ann Says Hi", "Ann Smith", null, 4, "custom", "ann0000000000001_-_ann_says_hi", 0, "15550001111");
    addItem("custom", "Laugh Track", "Ann Smith", null, 6, "custom", "ann0000000000002_-_laugh_track", 0, "15550001111");
    Item bobs = addItem("custom", "Bob Calling", "Bob Jones", null, 5, "custom", "bob0000000000001_-_bob_calling", 0, "15550002222");
    Item bark = items.get(1);
    Item jazz = items.get(TONES.length * 15 + 6);

    Assignment fromBob = addAssignment("15550002222", "15550001111", bobs.id, 0, t - 7200);
    addAssignment("15550003333", "15550001111", jazz.id, 2, t - 86400);
    addAssignment("15550001111", "15550002222", hello.id, 1, t - 3600);
    addAssignment("15550001111", "15550003333", bark.id, 0, t - 600);
    users.get("15550001111").alwaysFrom.add("15550003333");
    bark.plays = 12;
    jazz.plays = 7;

    addMessage("15550002222", "15550001111", "Hi Ann, are you free tonight?", 0, t - 5400);
    addMessage("15550003333", "15550001111", "Sent you a new shuv, listen!", 0, t - 5000);
    addMessage("15550002222", "15550001111", eventBody(0, shuvLine(fromBob)), 1, t - 4000);
    objects.put("temp.service.example/CaraPic000000001.jpg", Media.picture(0x2E7D32));
    addMessage("15550003333", "15550001111", eventBody(1, "Image: CaraPic000000001|" + jazz.mFn + "|" + jazz.licensed + "|"
        + jazz.id), 1, t - 3000);
    addMessage("15550001111", "15550002222", "See you at eight.", 0, t - 2000);
    addMessage("15550003333", "15550002222", "Bob, call me when you can.", 0, t - 1000);
    ads.add("1");
  }
}
