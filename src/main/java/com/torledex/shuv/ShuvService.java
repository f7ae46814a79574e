/*
 * Keeps one TCP SIP connection to a fixed host, registers on it with digest authentication and
 * re-registers every five minutes through both a handler timer and a wake-up alarm. SipReadLoop
 * reads the socket and hands framed units to handleSipMessage, which pairs a header block with its
 * body and routes answers and requests by CSeq method and Call-ID. One call or picture session
 * lives in callState: outgoing calls go CALLING to CHECKING to TALKING, incoming ones RINGING to
 * CHECKING to TALKING, and pictures use IMAGE_OUT or IMAGE_IN with no media. Voice runs over a UDP
 * socket whose address candidates are swapped in the SIP bodies and probed with 16-byte key pings.
 * Most state changes run on the "ShuvService" handler thread, while the UDP and recording threads
 * share the volatile fields. Screens learn of changes through "SHUV_SERV_NOT" broadcasts.
 */
package com.torledex.shuv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Keeps the SIP registration with the server, places and takes calls and voice-less picture calls,
 * and loads the messages, assignments, ad and stats the screens show.
 */
public class ShuvService extends Service {

    /**
     * The key for encryptAes and decryptAes; getBytes() uses the platform charset, and
     * SecretKeySpec with AES needs 16, 24 or 32 bytes or cipher init throws, which both helpers
     * turn into null.
     */
    private static final byte[] AES_KEY = "Shuv.prefs.key16".getBytes();
    /**
     * Also the domain of every SIP URI built here and the target of the STUN socket.
     */
    private static final String SIP_HOST = "sip.service.example";
    private static final int SIP_PORT = 5060;
    private static final int STUN_PORT = 3478;
    /**
     * 300000 ms is five minutes, half of the "Expires: 600" seconds each REGISTER asks for, so the
     * binding is renewed before it lapses.
     */
    private static final int REGISTER_INTERVAL = 300000;
    /**
     * resetTask runs this long after an INVITE is sent unless a final answer or clearCall removes
     * it first.
     */
    private static final int INVITE_TIMEOUT = 60000;
    /**
     * How long startChecks lets the pings run before checksDeadline is run.
     */
    private static final int CHECKS_TIMEOUT = 5000;
    /**
     * An incoming picture not opened within 30 s leads to onImageTimeout.
     */
    private static final int IMAGE_TIMEOUT = 30000;
    /**
     * Marks publicIp as unknown; candidates() then advertises port 0 for c1.
     */
    private static final String NO_ADDRESS = "255.255.255.255";
    /** Held by this app alone (signature level), so only its own SHUV_SERV_NOT broadcasts reach its receivers. */
    static final String NOTICE_PERMISSION = "com.torledex.shuv.permission.SERVICE_NOTICE";

    // callState values
    static final int IDLE = 0, CALLING = 1, RINGING = 2, CHECKING = 3, TALKING = 4, IMAGE_OUT = 5, IMAGE_IN = 6;

    /**
     * Set as the last step of onCreate and cleared first in onDestroy, so the static helpers below
     * see null whenever the service is not running.
     */
    private static volatile ShuvService instance;

    static Container container;

    /**
     * Runs on the HandlerThread made in onCreate; registration, intents, call setup and the
     * periodic tasks are all posted to it, which keeps them from running at once.
     */
    Handler handler;

    /**
     * Read by SipReadLoop; both reader and writer wrap the socket opened in connectSip with UTF-8.
     */
    Reader sipReader;
    /**
     * Zeroed on each new connection together with pendingHead.
     */
    int pendingBodyLength;
    volatile boolean connected;

    /**
     * Loaded from the "Prefs" preferences in onStartCommand; null means signed out, which stops
     * connecting, registering and the user loaders.
     */
    volatile String userNo;
    volatile String password;
    /**
     * The peer number of the current or last session; set by placeCall and onInvite and not
     * cleared by clearCall.
     */
    String remoteNo;

    /**
     * Built lazily by getStatsJson with "sent" and "received" arrays; dropped on a user change or
     * sign-out.
     */
    JSONObject statsJson;
    String adId;

    /**
     * Each loader starts its task only while its flag is false and sets it first, so two taps
     * cannot start the same download twice.
     */
    volatile boolean loadingAd, loadingAssignments, loadingShuvs, loadingStats;

    volatile DatagramSocket mediaSocket;
    DatagramSocket stunSocket;
    /**
     * The three candidate pairs are the peer's c1, c2 and c3 lines from readCandidates; they keep
     * the last call's values if a body leaves a line out.
     */
    String candidate1Ip = NO_ADDRESS;
    int candidate1Port;
    String candidate2Ip;
    int candidate2LocalPort;
    String candidate3Ip;
    int candidate3Port;
    /**
     * Written by the UDP thread in handleUdpPacket and read on the handler thread, hence volatile.
     */
    volatile boolean gotPong2, gotPong1Or2, gotPong3;
    /**
     * The peer's k= value; a 16-byte packet equal to it is taken as an echo of this side's ping.
     */
    volatile String remoteKeyHint;
    volatile InetAddress remoteAddress;
    volatile int remotePort;
    volatile boolean checkingConnection;

    /**
     * True only between startCall and endCall; handleUdpPacket decodes voice only while it holds.
     */
    volatile boolean inCall;
    volatile int packetCount;

    volatile AudioRecord audioRecord;
    volatile boolean audioRunning;
    /**
     * 320 samples is 40 ms at the 8000 Hz used in startCall, the length of the two 160-sample GSM
     * frames packed per voice packet.
     */
    short[] recordBuffer = new short[640];
    int bufferedSamples;
    short[] outgoingSamples = new short[320];
    byte[] voicePacket = new byte[128];
    /**
     * Starts at a random value in startCall rather than zero.
     */
    int packetCounter;
    volatile boolean muted, localHold;
    NativeLib nativeLib;

    Runnable pingTask;
    Runnable reconnectTask;
    Runnable connQualityTask;
    Runnable stunCheckTask;

    HandlerThread thread;
    private Handler mainHandler;
    private Runnable updateTask;
    private Runnable resetTask;
    Runnable checksDeadline;
    Runnable imageTimeout;
    /**
     * Stops reconnectTask from being posted twice; set when it is posted and cleared in
     * registerIfConnected and signOut.
     */
    private volatile boolean reconnecting;

    /**
     * Capped at 100000 characters by log; guarded by the instance lock.
     */
    private final StringBuilder logText = new StringBuilder();
    /**
     * A new list is made at each startCall, so any reference held to the old one stops seeing call
     * messages.
     */
    ArrayList<TimestampedValue> messages = new ArrayList<TimestampedValue>();
    private AmazonS3Client s3Client;
    /**
     * Epoch milliseconds; 0 until setS3Client, which makes getS3Client return null.
     */
    private long s3Expires;
    /**
     * 0 valid, -1 unavailable, 1 anything else, as mapped in onRegisterAnswer; starts and resets
     * at 1.
     */
    private volatile int subscriptionStatus = 1;
    private volatile String priceText = "";
    /**
     * When true, incoming voice INVITEs get 486 Busy while picture INVITEs still go through; each
     * finished outgoing picture sets it back to false.
     */
    private volatile boolean voipDisabled;

    // SIP connection and registration
    private volatile Socket sipSocket;
    private Writer sipWriter;
    /**
     * The TCP socket's own address and port, put into every Via and Contact line.
     */
    private String localIp;
    private int localPort;
    /**
     * The address the server reported in the ";received=" Via parameter of a 200 to REGISTER; c3
     * falls back to localIp while it is null.
     */
    private String receivedIp;
    /**
     * Set by checkStun from the STUN answer; reset to NO_ADDRESS on each new connection.
     */
    private String publicIp = NO_ADDRESS;
    private int stunTries;
    /**
     * One of "no", "trying", "yes" or "failed"; sendStatus reports "no" as "trying".
     */
    private volatile String regState = "no";
    private String regReason;
    /**
     * nonce is the server's latest challenge and answeredNonce the one the last REGISTER was built
     * from; the same nonce coming back twice is taken as wrong credentials.
     */
    private String nonce, answeredNonce, realm;
    /**
     * Fixed per connection so every REGISTER on it belongs to one registration; regCseq is never
     * reset and keeps rising across connections.
     */
    private String regCallId, regTag;
    private int regCseq;
    /**
     * A header block waiting for its body; see handleSipMessage.
     */
    private String pendingHead;

    // the call or picture session
    volatile int callState = IDLE;
    /**
     * inviteBranch is kept so CANCEL can reuse it; inviteHead is the full incoming INVITE text,
     * kept to answer it later with 180, 200, 487, 500 or 603.
     */
    private String callId, localTag, remoteTag, inviteBranch, inviteHead;
    private int callCseq;
    /**
     * callee holds the display name from displayName, not the number; localKeyHint is the
     * 16-character key sent in this side's k= line.
     */
    String callee, imageLine, localKeyHint;
    /**
     * From SystemClock.elapsedRealtime, so it is only meaningful against that clock, not wall
     * time.
     */
    private long callStartTime;
    /**
     * imagePending is set when a picture INVITE is accepted and cleared by onImageTimeout.
     */
    boolean remoteHold, imagePending;
    MediaPlayer ringPlayer, shuvPlayer;
    private AudioTrack audioTrack;
    /**
     * Decode target for handleUdpPacket, reused for every packet.
     */
    private final short[] pcm = new short[320];
    private Thread udpThread, recordThread;
    private ProximitySensorListener proximityListener;

    public static ShuvService getInstance() {
        return instance;
    }

    static void setContainer(Container c) {
        container = c;
    }

    static Container getContainer() {
        return container;
    }

    static boolean isInCall() {
        // Reads another thread's volatile field; false when no service exists.
        return instance != null && instance.inCall;
    }

    static boolean isBusy() {
        // Any state other than IDLE counts, including ringing and picture sessions.
        return instance != null && instance.callState != IDLE;
    }

    /** AES/CBC with a random IV in front of the cipher text, Base64. */
    static String encryptAes(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // A fresh random IV per call makes two encryptions of the same text differ.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
            // The IV goes in front so decryptAes can take it back out; a 5-byte text pads to one
            // 16-byte block, giving 32 bytes and 44 Base64 characters.
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Inverse of encryptAes; null for null or for text it did not make. */
    static String decryptAes(String enc) {
        // Input that does not decode to at least 16 bytes, or fails padding, throws inside the try
        // and gives null.
        if (enc == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(enc, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV written by encryptAes; the rest is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Form encoding, so a space becomes "+"; the unchanged string comes back if encoding throws.
     */
    static String urlEncodePlus(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Key order in the JSON follows the Hashtable's iteration, not insertion; if any put throws,
     * the whole body becomes "{}".
     */
    static String toMessageBody(Hashtable<String, Object> table) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : table.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
        } catch (Exception e) {
            return "{}";
        }
        return o.toString();
    }

    static String getPathFromUri(Context context, Uri uri) {
        // Asks the media provider for the DATA column; no cursor means the Uri is used as a plain
        // path, while an empty cursor gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ShuvService");
        // The thread must be started before getLooper returns its looper for the handler.
        thread.start();
        handler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        reconnectTask = new ConnectivityThreadStarter(this);
        connQualityTask = new ConnQualityReporter(this);
        pingTask = new PingSender(this);
        updateTask = new ServiceUpdateTask(this);
        resetTask = new ServiceResetRunnable(this);
        checksDeadline = new ConnectionChecksDeadline(this);
        proximityListener = new ProximitySensorListener(this);
        stunCheckTask = new StunCheckRunnable(this);
        imageTimeout = new ImageTimeoutRunnable(this);
        // A phone call during a voice call puts the voice call on hold.
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new CallStateHoldListener(this), PhoneStateListener.LISTEN_CALL_STATE);
        // Published last, so static callers never see a service whose handler and tasks are not
        // yet built.
        instance = this;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null || intent.getBooleanExtra("Status", false)) {
            SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
            String user = prefs.getString("user", null);
            String pass = decryptAes(prefs.getString("pass", null));
            // Only a full stored login that differs from the current one replaces it; a missing or
            // undecryptable password leaves the old one in place.
            if (user != null && pass != null && (!user.equals(userNo) || !pass.equals(password))) {
                boolean wasConnected = sipSocket != null;
                userNo = user;
                password = pass;
                statsJson = null;
                if (wasConnected) {
                    // the read loop sees the closed socket and reconnects as the new user
                    closeSocket(sipSocket);
                }
            }
            // Still no user after reading the preferences: the service stops itself.
            if (userNo == null) {
                stopSelf();
                return START_STICKY;
            }
            startConnectionChecks();
        }
        // The actual work moves to the handler thread; onIntent returns at once on a null intent.
        handler.post(new IntentHandlerRunnable(this, intent));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops pending tasks, including the register timer and reconnect, before queueing the
        // shutdown work.
        handler.removeCallbacksAndMessages(null);
        handler.post(new ServiceShutdownRunnable(this));
        cancelAlarm();
        super.onDestroy();
    }

    void onIntent(Intent intent) {
        // The first flag found wins, so an intent carrying several only runs the earliest one in
        // this chain.
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("Status", false)) {
            sendStatus();
        } else if (intent.getBooleanExtra("Call", false)) {
            placeCall(intent.getStringExtra("No"), null);
        } else if (intent.getBooleanExtra("VoiplessCall", false)) {
            placeCall(intent.getStringExtra("No"), intent.getStringExtra("ImageHeader"));
        } else if (intent.getBooleanExtra("Accept", false)) {
            acceptCall();
        } else if (intent.getBooleanExtra("Reject", false)) {
            // Rejecting is only possible while ringing; the 603 answers the stored INVITE.
            if (callState == RINGING) {
                sendAnswer(inviteHead, "603 Decline", localTag, "", "");
                clearCall();
            }
        } else if (intent.getBooleanExtra("Cancel", false)) {
            // A cancel after the call was answered does nothing here; the user must hang up
            // instead.
            if (callState == CALLING) {
                sendCancel();
                recordMissedCall(0, null);
                clearCall();
            }
        } else if (intent.getBooleanExtra("Hangup", false)) {
            hangup();
        } else if (intent.getBooleanExtra("MuteOn", false)) {
            muted = true;
        } else if (intent.getBooleanExtra("MuteOff", false)) {
            muted = false;
        } else if (intent.getBooleanExtra("SendMessage", false)) {
            if (callState == TALKING) {
                // An in-dialog MESSAGE with the next CSeq of the call; only sent while talking.
                sendRequest("MESSAGE", remoteNo, localTag, remoteTag, callId, ++callCseq, newBranch(),
                        "Content-Type: text/plain;charset=UTF-8\r\n", intent.getStringExtra("Message"));
            }
        } else if (intent.getBooleanExtra("Signout", false) && userNo != null) {
            signOut();
        }
    }

    private void signOut() {
        // hangup ends a checking or talking call; a call still in CALLING is cancelled next, and
        // clearCall then resets any state left, such as ringing or a picture.
        hangup();
        if (callState == CALLING) {
            sendCancel();
        }
        clearCall();
        userNo = null;
        password = null;
        // Clearing the flag and removing reconnectTask before disconnect(false) keeps a queued
        // reconnect from coming back as the signed-out user.
        reconnecting = false;
        handler.removeCallbacks(reconnectTask);
        disconnect(false);
        statsJson = null;
        // The lock matches getS3Client and setS3Client, which are synchronized on the same
        // instance.
        synchronized (this) {
            s3Client = null;
        }
        subscriptionStatus = 1;
        priceText = "";
        stopSelf();
    }

    /** The snapshot both status receivers read. */
    private void sendStatus() {
        // CHECKING adds no call extras, so during connection checks the screens only see the
        // connection and registration fields.
        Intent i = new Intent("SHUV_SERV_NOT");
        i.putExtra("Type", "Status");
        i.putExtra("Muted", muted);
        i.putExtra("LocalNo", userNo);
        i.putExtra("Connected", connected);
        // "no" is reported as "trying" so a screen never shows a fresh connection as unregistered.
        i.putExtra("Registered", regState.equals("no") ? "trying" : regState);
        if (regReason != null) {
            i.putExtra("Reason", regReason);
        }
        if (callState == TALKING) {
            i.putExtra("InCall", true);
            i.putExtra("Callee", callee);
            i.putExtra("CallStartTime", callStartTime);
            if (remoteHold) {
                i.putExtra("Hold", true);
            }
        } else if (callState == CALLING || callState == IMAGE_OUT) {
            i.putExtra("Calling", true);
            i.putExtra("Callee", callee);
            i.putExtra("Image", callState == IMAGE_OUT);
        } else if (callState == RINGING) {
            i.putExtra("Incoming", true);
            i.putExtra("Callee", callee);
        } else if (callState == IMAGE_IN) {
            i.putExtra("IncomingImage", true);
            i.putExtra("ImageHeader", imageLine);
            i.putExtra("No", remoteNo);
            i.putExtra("Callee", callee);
        }
        sendBroadcast(i);
    }

    void broadcast(String type, String... extras) {
        // Extras are taken as key, value pairs; an odd last key is dropped, so broadcast("X", "a")
        // sends only the type.
        Intent i = new Intent("SHUV_SERV_NOT");
        i.putExtra("Type", type);
        for (int n = 0; n + 1 < extras.length; n += 2) {
            i.putExtra(extras[n], extras[n + 1]);
        }
        sendBroadcast(i);
    }

    // ---------------------------------------------------------------- loaders and state

    JSONObject getStatsJson() {
        // After this returns, statsJson is non-null, which the methods below rely on when they
        // write back to it directly.
        if (statsJson == null) {
            statsJson = new JSONObject();
            try {
                statsJson.put("sent", new JSONArray());
                statsJson.put("received", new JSONArray());
            } catch (Exception e) {
                log("ERROR", e.getMessage());
            }
        }
        return statsJson;
    }

    /**
     * Stores an assignment the user sent: it replaces the entry for the same target, newest first;
     * an entry the server answers with a negative status (taken back) only removes the old one.
     */
    void recordAssignment(JSONObject entry) {
        // Example: sent holds {to:"Ann"} and {to:"bob"}; an entry {to:"ann", status:-1} leaves
        // only {to:"bob"}, since names match without case.
        try {
            JSONArray sent = getStatsJson().getJSONArray("sent");
            JSONArray kept = new JSONArray();
            // The new entry goes first so the list stays newest first; a negative status only
            // removes.
            if (entry.getInt("status") >= 0) {
                kept.put(entry);
            }
            for (int i = 0; i < sent.length(); i++) {
                if (!sent.getJSONObject(i).getString("to").equalsIgnoreCase(entry.getString("to"))) {
                    kept.put(sent.getJSONObject(i));
                }
            }
            statsJson.put("sent", kept);
        } catch (Exception e) {
            // Entries lacking "to" or "status" throw a JSONException, which leaves as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    void deleteShuv(String shuvId) {
        try {
            // The same id is removed from both lists; every entry in them must carry "shuv_id" or
            // the whole call throws.
            for (String key : new String[]{"sent", "received"}) {
                JSONArray list = getStatsJson().getJSONArray(key);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    if (!list.getJSONObject(i).getString("shuv_id").equals(shuvId)) {
                        kept.put(list.getJSONObject(i));
                    }
                }
                statsJson.put(key, kept);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    ArrayList<TimestampedValue> getMessages() {
        // The live list, not a copy; startCall swaps in a new one.
        return messages;
    }

    String getRemoteNo() {
        return remoteNo;
    }

    void setVoipDisabled(boolean disabled) {
        voipDisabled = disabled;
    }

    /** A picture opened later from the chat: its shuv plays and counts as played. */
    void markImageViewed(String no, final String data) {
        // The work runs on the handler thread, like the other session changes.
        handler.post(new ImageShuvPlayRunnable(this, data));
    }

    /** The user opened the incoming picture: no timeout, stored as viewed, its shuv plays. */
    void clearIncomingTimeout() {
        // Only queues the work; the caller returns before it runs.
        handler.post(new IncomingImageOpenedRunnable(this));
    }

    /** Ends the incoming picture session (Close, Ignore, timeout) and its music. */
    void resetCall() {
        handler.post(new IncomingImageResetRunnable(this));
    }

    int getUnreadCount() {
        UserDatabase db = UserDatabase.getInstance(this);
        // COUNT(*) always yields one row, so moveToNext needs no check.
        Cursor cursor = db.getWritableDatabase().query("Messages", new String[]{"COUNT(*)"}, "Read = 0", null, null, null, null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    String getPriceText() {
        return priceText;
    }

    void setSubscriptionValid() {
        subscriptionStatus = 0;
    }

    synchronized AmazonS3Client getS3Client() {
        // Null both when no client was set and after its expiry time.
        return System.currentTimeMillis() < s3Expires ? s3Client : null;
    }

    /** expires: the epoch second the credentials stop working, as get_upload_creds gives it. */
    synchronized void setS3Client(AmazonS3Client client, int expires) {
        s3Client = client;
        // The long literal makes the multiplication 64-bit; as int, epoch seconds times 1000 would
        // overflow.
        s3Expires = expires * 1000L;
    }

    String randomAlphanumeric(int len) {
        // 62 ASCII characters, so a 16-character result is also 16 bytes, which handleUdpPacket
        // relies on when comparing key hints.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    synchronized String getLog() {
        return logText.toString();
    }

    synchronized void log(String tag, String msg) {
        logText.append(tag).append(' ').append(msg).append('\n');
        if (logText.length() > 100000) {
            // Keeps only the newest 100000 characters; a log of 100050 loses its first 50.
            logText.delete(0, logText.length() - 100000);
        }
    }

    void loadShuvs() {
        // Needs a signed-in user; loadAd below does not.
        if (!loadingShuvs && userNo != null) {
            loadingShuvs = true;
            new MessageDownloadTask(this).execute(new Void[0]);
        }
    }

    void loadAds() {
        if (!loadingAssignments && userNo != null) {
            loadingAssignments = true;
            new AssignmentsFetchTask(this).execute(new Void[0]);
        }
    }

    void loadAd() {
        if (!loadingAd) {
            loadingAd = true;
            new AdFetchTask(this).execute(new Void[0]);
        }
    }

    void startStatsUpload() {
        if (!loadingStats && userNo != null) {
            loadingStats = true;
            new StatsUploadTask(this).execute(new Void[0]);
        }
    }

    /** call_notify for remoteNo: callType 0 a call, 1 a picture; extra its data line or null. */
    void recordMissedCall(int callType, String extra) {
        // Uses remoteNo as it stands when the task runs.
        new CallNotifyTask(this, callType, extra).execute(new Void[0]);
    }

    long todayEpochSeconds() {
        // Local midnight of the current day; recordShuvPlay uses it as the day key so all plays on
        // one day share a row.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Called at each start of the app's screen: connects if the service is not connected. */
    void startConnectionChecks() {
        // Skips work when already connected or a reconnect is queued, so repeated screen starts
        // post at most one reconnect.
        if (userNo != null && !connected && !reconnecting) {
            reconnecting = true;
            handler.post(reconnectTask);
        }
    }

    // ---------------------------------------------------------------- SIP connection

    boolean connectSip() {
        if (userNo == null) {
            return false;
        }
        broadcast("Connecting");
        try {
            Socket socket = new Socket();
            // A 10-second connect timeout; failure is logged and reported through the false
            // return.
            socket.connect(new InetSocketAddress(SIP_HOST, SIP_PORT), 10000);
            sipWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            sipReader = new InputStreamReader(socket.getInputStream(), "UTF-8");
            // The local address and port go into every Via and Contact on this connection.
            localIp = socket.getLocalAddress().getHostAddress();
            localPort = socket.getLocalPort();
            // Per-connection state is reset so nothing from the old socket, such as a half-read
            // body or an old nonce, carries over.
            pendingBodyLength = 0;
            pendingHead = null;
            nonce = null;
            receivedIp = null;
            publicIp = NO_ADDRESS;
            regCallId = randomAlphanumeric(16) + "@" + localIp;
            regTag = randomAlphanumeric(8);
            // sipSocket is set only after the streams exist, and just before the read loop starts;
            // connected is not set here.
            sipSocket = socket;
            new Thread(new SipReadLoop(this)).start();
            return true;
        } catch (Exception e) {
            log("Cannot connect to sip server. Reason:", e.getMessage());
            return false;
        }
    }

    void registerIfConnected() {
        // The reconnect attempt has finished, so later checks may post a new one.
        reconnecting = false;
        if (connected) {
            regState = "trying";
            regReason = null;
            broadcast("Registering");
            sendRegister();
        }
    }

    /** (Re)sends REGISTER; from the alarm (main thread) it moves over to the handler thread. */
    void sendRegister() {
        // Called off the handler thread, for example by the alarm, it only posts updateTask and
        // returns.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(updateTask);
            return;
        }
        // Removes a pending timer so only one re-register stays scheduled.
        handler.removeCallbacks(updateTask);
        if (!connected || userNo == null) {
            return;
        }
        String auth = "";
        if (nonce != null) {
            String uri = "sip:" + SIP_HOST;
            // Digest without qop: md5 of user:realm:password, then md5 of that with the nonce and
            // md5 of "REGISTER:uri".
            String response = md5(md5(userNo + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            auth = "Authorization: Digest username=\"" + userNo + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n";
        }
        // Remembered so a second 401 with the same nonce can be told apart from a fresh challenge.
        answeredNonce = nonce;
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Fallback User-Agent version when the package info cannot be read.
            version = "1.00";
        }
        sendRequest("REGISTER", null, regTag, null, regCallId, ++regCseq, newBranch(),
                "User-Agent: Shuv/" + version + "\r\nExpires: 600\r\n" + auth, "");
        // A handler timer for while the process runs, plus an RTC_WAKEUP alarm that can wake the
        // device; the same PendingIntent replaces any earlier alarm.
        handler.postDelayed(updateTask, REGISTER_INTERVAL);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + REGISTER_INTERVAL, alarm);
    }

    private void cancelAlarm() {
        // Built exactly as in sendRegister so AlarmManager matches and removes that alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm);
    }

    /** Drops the SIP connection; reconnect is true when the read loop lost it. */
    void disconnect(boolean reconnect) {
        Socket socket = sipSocket;
        // A second call finds sipSocket null and returns, so the broadcast and reconnect happen
        // once per lost connection.
        if (socket == null) {
            return;
        }
        sipSocket = null;
        // connected is false before killTransactions runs, so an unanswered outgoing call is not
        // sent a CANCEL on a dead socket.
        connected = false;
        regState = "no";
        closeSocket(socket);
        handler.removeCallbacks(updateTask);
        cancelAlarm();
        // An incoming picture was already answered with 200 and needs no SIP, so it is kept.
        if (callState != IDLE && callState != IMAGE_IN) {
            killTransactions(null);
        }
        broadcast("Disconnected");
        // A reconnect is only queued for a lost connection while a user is still signed in.
        if (reconnect && userNo != null) {
            reconnecting = true;
            handler.post(reconnectTask);
        }
    }

    private void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            log("Cannot close sip socket. Reason:", e.getMessage());
        }
    }

    /**
     * Synchronized so messages sent from different threads are written whole, one after another;
     * write failures are only logged.
     */
    private synchronized void sendSip(String text) {
        try {
            sipWriter.write(text);
            sipWriter.flush();
            log("Sent", text);
        } catch (Exception e) {
            log("Cannot write to sip socket. Reason:", e.getMessage());
        }
    }

    private String newBranch() {
        // The "z9hG4bK" prefix is the SIP magic cookie that marks a branch as unique per
        // transaction.
        return "z9hG4bK" + randomAlphanumeric(16);
    }

    private void sendRequest(String method, String to, String fromTag, String toTag, String cid, int cseq, String branch,
            String headers, String body) {
        // A null to means REGISTER: the request URI has no user and To names this user.
        sendSip(method + " sip:" + (to == null ? "" : to + "@") + SIP_HOST + " SIP/2.0\r\n"
                + "Via: SIP/2.0/TCP " + localIp + ":" + localPort + ";branch=" + branch + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + userNo + "@" + SIP_HOST + ">;tag=" + fromTag + "\r\n"
                + "To: <sip:" + (to == null ? userNo : to) + "@" + SIP_HOST + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + cid + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + userNo + "@" + localIp + ":" + localPort + ";transport=tcp>\r\n"
                + headers
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    /** Answers a received request: its Via lines, From, To (with our tag), Call-ID and CSeq. */
    private void sendAnswer(String request, String status, String tag, String headers, String body) {
        // The answer copies, in order, up to three Via lines and the From line; the request must
        // carry To, Call-ID and CSeq lines.
        String[] lines = request.split("\r\n");
        StringBuilder text = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (SipHeaderLine kind : new SipHeaderLine[]{SipHeaderLine.SIP_VIA1_LINE, SipHeaderLine.SIP_VIA2_LINE,
                SipHeaderLine.SIP_VIA3_LINE, SipHeaderLine.SIP_FROM_LINE}) {
            String line = getSipHeader(kind, lines);
            if (line != null) {
                text.append(line).append("\r\n");
            }
        }
        String to = getSipHeader(SipHeaderLine.SIP_TO_LINE, lines);
        // A To that already has a tag, such as in-dialog requests, keeps it; otherwise this side's
        // tag is added.
        text.append(to).append(to.contains(";tag=") ? "" : ";tag=" + tag).append("\r\n");
        text.append(getSipHeader(SipHeaderLine.SIP_CALLID_LINE, lines)).append("\r\n");
        text.append(getSipHeader(SipHeaderLine.SIP_CSEQ_LINE, lines)).append("\r\n");
        sendSip(text + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    int findHeaderEnd(char[] buf, int len) {
        // Returns the index of the first CRLFCRLF, or -1; "A\r\n\r\n" gives 1.
        for (int i = 0; i + 3 < len; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** The whole line of a header kind (the first, second or third Via for the Via kinds), or null. */
    String getSipHeader(SipHeaderLine kind, String[] lines) {
        String name;
        int skip = 0;
        switch (kind) {
            // The cases fall through on purpose: VIA3 skips two Via lines, VIA2 one, VIA1 none.
            case SIP_VIA3_LINE: skip++;
            case SIP_VIA2_LINE: skip++;
            case SIP_VIA1_LINE: name = "Via:"; break;
            case SIP_TO_LINE: name = "To:"; break;
            case SIP_FROM_LINE: name = "From:"; break;
            case SIP_CSEQ_LINE: name = "CSeq:"; break;
            case SIP_MAXFORWARDS_LINE: name = "Max-Forwards:"; break;
            case SIP_SERVER_LINE: name = "Server:"; break;
            case SIP_CALLID_LINE: name = "Call-ID:"; break;
            case SIP_CONTACT_LINE: name = "Contact:"; break;
            case SIP_PRICE_LINE: name = "Price:"; break;
            case SIP_SUBSCRIPTION_LINE: name = "Subscription:"; break;
            case SIP_SHUV_LINE: name = "Shuv:"; break;
            case SIP_CONTENTLENGTH_LINE: name = "Content-Length:"; break;
            case SIP_WWWAUTHENTICATE_LINE: name = "WWW-Authenticate:"; break;
            case SIP_PROXYAUTHENTICATE_LINE: name = "Proxy-Authenticate:"; break;
            case SIP_RECORDROUTE_LINE: name = "Record-Route:"; break;
            // SIP_IMAGE_LINE and any kind not listed map to "Image:".
            default: name = "Image:"; break;
        }
        for (String line : lines) {
            // The name match is case-insensitive and prefix-only; skip is counted down only on
            // matching lines, since && stops before skip-- otherwise.
            if (line.regionMatches(true, 0, name, 0, name.length()) && skip-- == 0) {
                return line;
            }
        }
        return null;
    }

    private static String value(String line) {
        // Text after the first colon, trimmed: "CSeq: 2 INVITE" gives "2 INVITE"; null stays null.
        return line == null ? null : line.substring(line.indexOf(':') + 1).trim();
    }

    private static String find(String regex, String text) {
        // A null text is searched as empty, so the result is null; only group 1 of the first match
        // is returned.
        Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // The %032x pad puts back leading zeros that BigInteger drops, so the hex is always 32
            // characters.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One framed unit from SipReadLoop: a header block, or the body announced by the header block
     * before it.
     */
    void handleSipMessage(String message) {
        // A stored header block means this unit is its body, so the two are handled together.
        if (pendingHead != null) {
            String head = pendingHead;
            pendingHead = null;
            onSipMessage(head, message);
            return;
        }
        // An empty unit, such as a bare keep-alive line, is ignored.
        if (message.length() == 0) {
            return;
        }
        String length = value(getSipHeader(SipHeaderLine.SIP_CONTENTLENGTH_LINE, message.split("\r\n")));
        // Example: "Content-Length: 12" stores the head and waits for the next unit as its
        // 12-character body; a missing or "0" length is handled at once with an empty body.
        if (length != null && !length.equals("0")) {
            // the reader drops the connection itself when the length is not a number it takes
            if (length.matches("\\d+") && Integer.parseInt(length) <= 1024) {
                pendingHead = message;
            }
            return;
        }
        onSipMessage(message, "");
    }

    private void onSipMessage(String head, String body) {
        String[] lines = head.split("\r\n");
        String cid = value(getSipHeader(SipHeaderLine.SIP_CALLID_LINE, lines));
        // String.valueOf turns a missing CSeq into "null" instead of throwing; the method is its
        // last token.
        String[] cseq = String.valueOf(value(getSipHeader(SipHeaderLine.SIP_CSEQ_LINE, lines))).split(" ");
        String method = cseq[cseq.length - 1];
        if (lines[0].startsWith("SIP/2.0 ")) {
            // The status code is the second token of the status line.
            int code = Integer.parseInt(lines[0].split(" ")[1]);
            if (method.equals("REGISTER")) {
                onRegisterAnswer(code, lines);
            } else if (method.equals("INVITE")) {
                if (code >= 300) {
                    // every final error answer to an INVITE is acknowledged on the INVITE's branch
                    String to = getSipHeader(SipHeaderLine.SIP_TO_LINE, lines);
                    // The ACK's request URI is taken from the To URI, and it keeps the INVITE's
                    // CSeq number with the method ACK.
                    sendSip("ACK sip:" + find("sip:([^;>]+)", to) + " SIP/2.0\r\n"
                            + getSipHeader(SipHeaderLine.SIP_VIA1_LINE, lines) + "\r\nMax-Forwards: 70\r\n"
                            + getSipHeader(SipHeaderLine.SIP_FROM_LINE, lines) + "\r\n" + to + "\r\n"
                            + getSipHeader(SipHeaderLine.SIP_CALLID_LINE, lines) + "\r\nCSeq: " + cseq[0] + " ACK\r\n"
                            + "Content-Length: 0\r\n\r\n");
                }
                // Answers to other Call-IDs get only the ACK above.
                if (cid.equals(callId)) {
                    onInviteAnswer(code, lines, body);
                }
            }
            return;
        }
        String request = lines[0].split(" ")[0];
        // A new INVITE has a Call-ID other than the session's; an INVITE within the current call
        // falls through to 405 below.
        if (request.equals("INVITE") && !cid.equals(callId)) {
            onInvite(head, lines, cid, body);
        } else if (request.equals("ACK")) {
            // an ACK gets no answer
        } else if (!cid.equals(callId)) {
            // No dialog exists for it, so a throwaway tag is used.
            sendAnswer(head, "481 Call/Transaction Does Not Exist", randomAlphanumeric(8), "", "");
        } else if (request.equals("CANCEL")) {
            // The CANCEL itself gets 200 and then the pending INVITE is closed with 487.
            sendAnswer(head, "200 OK", localTag, "", "");
            if (callState == RINGING) {
                sendAnswer(inviteHead, "487 Request Terminated", localTag, "", "");
                clearCall();
                broadcast("IncomingCallCancelled");
            }
        } else if (request.equals("BYE")) {
            sendAnswer(head, "200 OK", localTag, "", "");
            // A BYE while ringing or calling is answered but changes nothing.
            if (callState == CHECKING || callState == TALKING) {
                endCall();
            }
        } else if (request.equals("MESSAGE")) {
            sendAnswer(head, "200 OK", localTag, "", "");
            final String text = body;
            // The text is handed to the main thread for the screens.
            mainHandler.post(new CallMessageRunnable(this, text));
        } else if (request.equals("INFO")) {
            sendAnswer(head, "200 OK", localTag, "", "");
            // The body "hold" means hold and anything else resume; a broadcast goes out only when
            // the state changes.
            if (callState == TALKING && remoteHold != body.equals("hold")) {
                remoteHold = body.equals("hold");
                broadcast(remoteHold ? "HoldStarted" : "HoldEnded");
            }
        } else {
            sendAnswer(head, "405 Method Not Allowed", localTag, "", "");
        }
    }

    private void onRegisterAnswer(int code, String[] lines) {
        // Provisional answers are ignored.
        if (code < 200) {
            return;
        }
        if (code == 401) {
            String challenge = getSipHeader(SipHeaderLine.SIP_WWWAUTHENTICATE_LINE, lines);
            String fresh = find("nonce=\"([^\"]*)\"", challenge);
            // Example: the first REGISTER gets a 401 with nonce A and is sent again with A; a
            // second 401 still with A means the credentials were refused.
            if (fresh == null || fresh.equals(answeredNonce)) {
                failRegistration("InvalidCredentials");
            } else {
                nonce = fresh;
                realm = find("realm=\"([^\"]*)\"", challenge);
                sendRegister();
            }
        } else if (code == 200) {
            // Taken before regState changes, so the loaders below run only at the first success on
            // a connection, not at every re-register.
            boolean first = !regState.equals("yes");
            regState = "yes";
            String received = find(";received=([^;\\s]+)", getSipHeader(SipHeaderLine.SIP_VIA1_LINE, lines));
            if (received != null) {
                receivedIp = received;
            }
            String price = value(getSipHeader(SipHeaderLine.SIP_PRICE_LINE, lines));
            if (price != null) {
                priceText = price;
            }
            String subscription = value(getSipHeader(SipHeaderLine.SIP_SUBSCRIPTION_LINE, lines));
            if (subscription != null) {
                // "valid" maps to 0 and "unavailable" to -1; any other value becomes 1.
                int status = subscription.equals("valid") ? 0 : subscription.equals("unavailable") ? -1 : 1;
                if (status != subscriptionStatus) {
                    subscriptionStatus = status;
                    broadcast("SubscriptionState");
                }
            }
            if (first) {
                broadcast("Registered");
                startStun();
                loadShuvs();
                loadAds();
                loadAd();
                startStatsUpload();
            }
        } else {
            failRegistration(code == 403 ? "InvalidCredentials" : code == 505 ? "OldVersion"
                    : lines[0].substring(lines[0].indexOf(' ', 8) + 1));
        }
    }

    private void failRegistration(String reason) {
        // Stops the re-register timer and alarm; the connection itself stays open.
        regState = "failed";
        regReason = reason;
        handler.removeCallbacks(updateTask);
        cancelAlarm();
        broadcast("FailedRegistration", "Reason", reason);
    }

    // ---------------------------------------------------------------- STUN

    private void startStun() {
        try {
            stunSocket = new DatagramSocket();
            // Connecting the socket limits it to the server's STUN port; the 1 ms timeout makes
            // checkStun's receive return almost at once.
            stunSocket.connect(InetAddress.getByName(SIP_HOST), STUN_PORT);
            stunSocket.setSoTimeout(1);
            // Each new STUN round starts its try count at zero.
            stunTries = 0;
            handler.post(new StunRequestTask(this));
        } catch (Exception e) {
            log("Cannot open stun socket. Reason:", e.getMessage());
        }
    }

    /** Reads the Binding response's XOR-MAPPED-ADDRESS, or asks again (5 tries). */
    void checkStun() {
        DatagramSocket socket = stunSocket;
        if (socket == null) {
            return;
        }
        byte[] b = new byte[128];
        DatagramPacket packet = new DatagramPacket(b, b.length);
        try {
            socket.receive(packet);
            // Attributes start after the 20-byte header; each step skips 4 bytes of type and
            // length plus the value rounded up to 4, so a length of 8 moves 12 bytes.
            for (int at = 20; at + 12 <= packet.getLength(); at += 4 + (((b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff)) + 3) / 4 * 4) {
                // Type 0x0020 is XOR-MAPPED-ADDRESS and family 1 is IPv4; the 4 address bytes are
                // XORed with the STUN magic cookie bytes 21 12 A4 42.
                if (b[at] == 0 && b[at + 1] == 0x20 && b[at + 5] == 1) {
                    publicIp = (b[at + 8] & 0xff ^ 0x21) + "." + (b[at + 9] & 0xff ^ 0x12) + "."
                            + (b[at + 10] & 0xff ^ 0xa4) + "." + (b[at + 11] & 0xff ^ 0x42);
                }
            }
        } catch (Exception e) {
            // A timeout or read error asks again, five failed reads in all; any received packet
            // ends STUN, even one with no address in it.
            if (++stunTries < 5) {
                handler.post(new StunRequestTask(this));
                return;
            }
        }
        // The socket is closed on every path that does not retry.
        socket.close();
        stunSocket = null;
    }

    // ---------------------------------------------------------------- calls

    private String displayName(String no) {
        String name = no;
        UserDatabase db = UserDatabase.getInstance(this);
        Cursor cursor = db.getWritableDatabase().query("Phonebook", new String[]{"Name", "Surname"}, "No = ?", new String[]{no}, null, null, null);
        if (cursor.moveToNext() && cursor.getString(0) != null) {
            // "Name Surname" trimmed, so a missing surname leaves just the name; with no phonebook
            // match or no name the number is used.
            name = (cursor.getString(0) + " " + (cursor.getString(1) == null ? "" : cursor.getString(1))).trim();
        }
        cursor.close();
        db.close();
        return name;
    }

    private boolean isBlocked(String no) {
        UserDatabase db = UserDatabase.getInstance(this);
        Cursor cursor = db.getWritableDatabase().query("Phonebook", new String[]{"Id"}, "No = ? AND Blocked = 1", new String[]{no}, null, null, null);
        // Any row marked blocked for the number makes this true.
        boolean blocked = cursor.moveToNext();
        cursor.close();
        db.close();
        return blocked;
    }

    /** The shuv the callee accepted from this user, as the Shuv: header line, or null. */
    private String sentShuvLine(String no) {
        try {
            JSONArray sent = getStatsJson().getJSONArray("sent");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject a = sent.getJSONObject(i);
                // Only an assignment with a positive status is sent along in the INVITE.
                if (a.getString("to").equalsIgnoreCase(no) && a.getInt("status") > 0) {
                    // The field order is what startRing reads back: part 0 the assignment id, 1
                    // the shuv id, 2 licensed, 7 the music file name.
                    return "Shuv: " + a.getString("id") + "|" + a.getString("shuv_id") + "|" + a.getString("shuv_licensed") + "|"
                            + a.getString("shuv_artist") + "|" + a.getString("shuv_title") + "|" + a.getString("shuv_duration") + "|"
                            + a.getString("shuv_cover_fn") + "|" + a.getString("shuv_music_fn");
                }
            }
        } catch (Exception e) {
            log("ERROR", e.getMessage());
        }
        return null;
    }

    private void placeCall(String no, String image) {
        String callee = displayName(no);
        // When busy or not registered, a picture is reported as failed with ImageSent 0 and a call
        // with OutgoingCallFailure.
        if (callState != IDLE || !regState.equals("yes")) {
            if (image != null) {
                voipDisabled = false;
                sendImageSent(0);
            } else {
                broadcast("OutgoingCallFailure", "Message", getString(R.string.unable_to_connect_call));
            }
            return;
        }
        remoteNo = no;
        this.callee = callee;
        // New Call-ID, tag and branch for each attempt; callCseq starts at 1 so in-dialog requests
        // use ++callCseq.
        callId = randomAlphanumeric(16) + "@" + localIp;
        callCseq = 1;
        localTag = randomAlphanumeric(8);
        remoteTag = null;
        inviteBranch = newBranch();
        String headers;
        String body = "";
        if (image == null) {
            // A voice call needs its UDP socket before the candidates can name its port.
            if (!openMedia()) {
                broadcast("OutgoingCallFailure", "Message", getString(R.string.unable_to_connect_call));
                return;
            }
            String shuv = sentShuvLine(no);
            headers = "Content-Type: text/plain\r\n" + (shuv == null ? "" : shuv + "\r\n");
            body = candidates();
            callState = CALLING;
        } else {
            imageLine = "Image: " + image;
            headers = imageLine + "\r\n";
            callState = IMAGE_OUT;
        }
        sendRequest("INVITE", no, localTag, null, callId, callCseq, inviteBranch, headers, body);
        // Removed by onInviteAnswer on a final answer or by clearCall.
        handler.postDelayed(resetTask, INVITE_TIMEOUT);
        Intent i = new Intent("SHUV_SERV_NOT");
        i.putExtra("Type", "OutgoingCall");
        i.putExtra("Callee", callee);
        i.putExtra("Image", image != null);
        sendBroadcast(i);
        // A copy with the same extras is sent as "Calling".
        i = new Intent(i);
        i.putExtra("Type", "Calling");
        sendBroadcast(i);
    }

    private void sendCancel() {
        // The INVITE's CSeq and branch are reused so the server matches the CANCEL to that
        // transaction.
        sendRequest("CANCEL", remoteNo, localTag, null, callId, callCseq, inviteBranch, "", "");
    }

    private void onInviteAnswer(int code, String[] lines, String body) {
        if (code < 200) {
            return;
        }
        // Any final answer stops the INVITE timeout.
        handler.removeCallbacks(resetTask);
        if (code < 300) {
            // The peer's tag from To is needed for the ACK and every later request of the dialog.
            remoteTag = find(";tag=([^;>\\s]+)", getSipHeader(SipHeaderLine.SIP_TO_LINE, lines));
            sendRequest("ACK", remoteNo, localTag, remoteTag, callId, callCseq, newBranch(), "", "");
            if (callState == IMAGE_OUT) {
                // A picture is delivered once it is answered with 200, so the dialog is closed at
                // once with BYE and the picture is stored as a read outgoing row.
                sendRequest("BYE", remoteNo, localTag, remoteTag, callId, ++callCseq, newBranch(), "", "");
                storeEvent(userNo, remoteNo, false, 1, imageLine, 1, 1);
                voipDisabled = false;
                clearCall();
                sendImageSent(1);
            } else if (callState == CALLING) {
                readCandidates(body);
                broadcast("AcceptCall", "Callee", callee);
                startChecks(false);
            }
        } else if (callState == IMAGE_OUT) {
            voipDisabled = false;
            clearCall();
            sendImageSent(0);
        } else if (callState == CALLING) {
            // Example: 486 picks call_busy; a code without its own text gets
            // unable_to_connect_call.
            int text = code == 480 ? R.string.call_offline : code == 486 ? R.string.call_busy
                    : code == 603 ? R.string.call_declined : R.string.unable_to_connect_call;
            if (code == 480) {
                // Only 480, the peer being offline, is reported as a missed call.
                recordMissedCall(0, null);
            }
            clearCall();
            broadcast("OutgoingCallStatus");
            broadcast("OutgoingCallFailure", "Message", String.format(getString(text), callee));
        }
    }

    private void sendImageSent(int success) {
        Intent i = new Intent("SHUV_SERV_NOT");
        i.putExtra("Type", "ImageSent");
        i.putExtra("isSuccess", success);
        sendBroadcast(i);
    }

    private void onInvite(String head, String[] lines, String cid, String body) {
        String from = getSipHeader(SipHeaderLine.SIP_FROM_LINE, lines);
        // The user part of the From URI is taken as the caller's number.
        String no = find("sip:([^@;>]+)@", from);
        String image = getSipHeader(SipHeaderLine.SIP_IMAGE_LINE, lines);
        // A voice call while voipDisabled, or any INVITE while a session exists, is answered 486
        // with a throwaway tag.
        if (callState != IDLE || (image == null && voipDisabled)) {
            sendAnswer(head, "486 Busy Here", randomAlphanumeric(8), "", "");
            return;
        }
        if (isBlocked(no)) {
            sendAnswer(head, "603 Decline", randomAlphanumeric(8), "", "");
            return;
        }
        // callCseq 0 makes this side's first in-dialog request use CSeq 1.
        callId = cid;
        inviteHead = head;
        remoteNo = no;
        remoteTag = find(";tag=([^;>\\s]+)", from);
        localTag = randomAlphanumeric(8);
        callCseq = 0;
        callee = displayName(no);
        if (image != null) {
            callState = IMAGE_IN;
            imageLine = image;
            imagePending = true;
            // A picture is accepted at once with 200 and no body; there is no ringing and no
            // media.
            sendAnswer(head, "200 OK", localTag, "", "");
            handler.postDelayed(imageTimeout, IMAGE_TIMEOUT);
            broadcast("IncomingImage", "ImageHeader", image, "No", no, "Callee", callee);
            broadcast("ShuvReceived", "Data", image, "Sender", no, "Message", callee);
            return;
        }
        readCandidates(body);
        callState = RINGING;
        // Voice calls are answered 180 while ringing and get their 200 only in acceptCall.
        sendAnswer(head, "180 Ringing", localTag, "", "");
        startRing(getSipHeader(SipHeaderLine.SIP_SHUV_LINE, lines));
        String text = getString(R.string.incoming_call) + callee;
        // Notification id 2 is the one clearCall cancels when ringing ends.
        Notification notification = new Notification(R.drawable.icon_not, text, System.currentTimeMillis());
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, Container.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getString(R.string.app_name), text, content);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, notification);
        broadcast("IncomingCall", "Callee", callee);
    }

    private void acceptCall() {
        if (callState != RINGING) {
            return;
        }
        // The ringtone is stopped before the media socket opens, whether accepting works or not.
        stopPlayer(ringPlayer);
        ringPlayer = null;
        if (!openMedia()) {
            sendAnswer(inviteHead, "500 Server Internal Error", localTag, "", "");
            clearCall();
            broadcast("IncomingCallFailed", "Message", getString(R.string.unable_to_connect_call));
            return;
        }
        // The 200 carries this side's candidates; being the callee, startChecks also announces the
        // checks.
        sendAnswer(inviteHead, "200 OK", localTag, "Content-Type: text/plain\r\n", candidates());
        startChecks(true);
    }

    private void startRing(String shuv) {
        ringPlayer = new MediaPlayer();
        try {
            if (shuv != null) {
                // Skips "Shuv: " (colon plus one space) and splits the fields built by
                // sentShuvLine; the play is counted before the music loads.
                String[] parts = shuv.substring(shuv.indexOf(":") + 2).split("\\|");
                recordShuvPlay(parts[0], parts[1], Integer.parseInt(parts[2]));
                ringPlayer.setDataSource("http://music.ringtones.example/" + parts[7] + ".mp3");
            } else {
                // With no Shuv header the bundled ringtone is played.
                AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.call_ringin);
                ringPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringPlayer.setLooping(true);
            ringPlayer.setOnPreparedListener(new PreparedPlayerStarter(this));
            // Playback is prepared asynchronously; the ring loops on the ring stream once started.
            ringPlayer.prepareAsync();
        } catch (Exception e) {
            log("Cannot play ringtone. Reason:", e.getMessage());
        }
    }

    /** Plays the shuv of a picture header ("Image: name|m_fn|licensed|id") and counts the play. */
    void playImageShuv(String data) {
        // Parts follow the layout above: 1 the music file name, 2 licensed, 3 the shuv id.
        String[] parts = data.replace("Image: ", "").split("\\|");
        stopPlayer(shuvPlayer);
        shuvPlayer = new MediaPlayer();
        try {
            // A null assignment id means only the day's play count is raised.
            recordShuvPlay(null, parts[3], Integer.parseInt(parts[2]));
            shuvPlayer.setDataSource("http://music.tones.example/" + parts[1] + ".mp3");
            shuvPlayer.setOnPreparedListener(new ShuvPlayerStarter(this));
            shuvPlayer.prepareAsync();
        } catch (Exception e) {
            log("Cannot play shuv. Reason:", e.getMessage());
        }
    }

    void stopPlayer(MediaPlayer player) {
        if (player != null) {
            try {
                // stop can throw for a player that never got prepared; release runs anyway.
                player.stop();
            } catch (Exception e) {
                log("Cannot stop player. Reason:", e.getMessage());
            }
            player.release();
        }
    }

    /** A shuv rang or played: RangTones keeps the assignment, SonyStats counts today's plays. */
    private void recordShuvPlay(String assignmentId, String shuvId, int licensed) {
        UserDatabase db = UserDatabase.getInstance(this);
        SQLiteDatabase database = db.getWritableDatabase();
        if (assignmentId != null) {
            // RangTones gets at most one row per assignment and shuv pair.
            Cursor cursor = database.query("RangTones", new String[]{"Id"}, "AssignmentID = ? AND ShuvID = ?", new String[]{assignmentId, shuvId}, null, null, null);
            if (!cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("AssignmentID", assignmentId);
                values.put("ShuvID", shuvId);
                database.insert("RangTones", "Id", values);
            }
            cursor.close();
        }
        String today = String.valueOf(todayEpochSeconds());
        Cursor cursor = database.query("SonyStats", new String[]{"NumPlays"}, "Time = ? AND ShuvID = ?", new String[]{today, shuvId}, null, null, null);
        ContentValues values = new ContentValues();
        // A second play on the same day raises NumPlays from 1 to 2; Licensed is only written when
        // the day's row is first made.
        if (cursor.moveToNext()) {
            values.put("NumPlays", cursor.getInt(0) + 1);
            database.update("SonyStats", values, "Time = ? AND ShuvID = ?", new String[]{today, shuvId});
        } else {
            values.put("Time", Long.parseLong(today));
            values.put("ShuvID", shuvId);
            values.put("NumPlays", 1);
            values.put("Licensed", licensed);
            database.insert("SonyStats", null, values);
        }
        cursor.close();
        db.close();
    }

    /** A Messages row for a call or picture event (type 0 call, 1 picture). */
    void storeEvent(String sender, String receiver, boolean incoming, int type, String data, int read, int nonMsg) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        // Hashtable refuses null values, so data must not be null.
        table.put("incoming", incoming);
        table.put("type", type);
        table.put("data", data);
        ContentValues values = new ContentValues();
        values.put("Sender", sender);
        values.put("Receiver", receiver);
        values.put("Body", toMessageBody(table));
        // Epoch seconds, unlike the elapsed-time callStartTime.
        values.put("Time", System.currentTimeMillis() / 1000);
        values.put("Read", read);
        values.put("NonMsg", nonMsg);
        UserDatabase db = UserDatabase.getInstance(this);
        db.getWritableDatabase().insert("Messages", "Id", values);
        db.close();
        broadcast("DownloadedNewMessages");
    }

    void onImageTimeout() {
        // Only an unopened incoming picture is stored, marked unread; callState itself is left as
        // is.
        if (callState == IMAGE_IN) {
            imagePending = false;
            storeEvent(remoteNo, userNo, true, 1, imageLine, 0, 1);
            broadcast("IncomingImageTimeout");
        }
    }

    private boolean openMedia() {
        try {
            // A fresh UDP socket on a free port for each call.
            mediaSocket = new DatagramSocket();
        } catch (Exception e) {
            log("Cannot open udp socket. Reason:", e.getMessage());
            return false;
        }
        // A new key per call so packets echoed from an earlier call are not taken as pongs.
        localKeyHint = randomAlphanumeric(16);
        gotPong2 = gotPong1Or2 = gotPong3 = false;
        remoteAddress = null;
        remotePort = 0;
        // The receive loop starts now so the peer's pings are echoed during the checks.
        udpThread = new Thread(new UdpReceiveLoop(this));
        udpThread.start();
        return true;
    }

    private String candidates() {
        int port = mediaSocket.getLocalPort();
        return "k=" + localKeyHint + "\r\nc1=" + publicIp + ":" + (publicIp.equals(NO_ADDRESS) ? 0 : port)
                + "\r\nc2=" + localIp + ":" + port + "\r\nc3=" + (receivedIp == null ? localIp : receivedIp) + ":" + port + "\r\n";
    }

    private void readCandidates(String body) {
        for (String line : body.split("\r\n")) {
            // lastIndexOf splits host from port; a port that is not a number throws
            // NumberFormatException.
            int colon = line.lastIndexOf(':');
            if (line.startsWith("k=")) {
                remoteKeyHint = line.substring(2);
            } else if (line.startsWith("c1=")) {
                candidate1Ip = line.substring(3, colon);
                candidate1Port = Integer.parseInt(line.substring(colon + 1));
            } else if (line.startsWith("c2=")) {
                candidate2Ip = line.substring(3, colon);
                candidate2LocalPort = Integer.parseInt(line.substring(colon + 1));
            } else if (line.startsWith("c3=")) {
                candidate3Ip = line.substring(3, colon);
                candidate3Port = Integer.parseInt(line.substring(colon + 1));
            }
        }
    }

    /** Pings the peer's candidates until one answers or ConnectionChecksDeadline decides. */
    private void startChecks(boolean callee) {
        // Both caller and callee pass through here; startCall later requires this state.
        callState = CHECKING;
        checkingConnection = true;
        if (callee) {
            broadcast("ConnectionChecksStarted");
        }
        handler.post(pingTask);
        // The deadline is removed by endCall if the call ends first.
        handler.postDelayed(checksDeadline, CHECKS_TIMEOUT);
    }

    /** UDP thread: pings are echoed, a pong from candidate 1 or 2 starts the call, the rest is voice. */
    void handleUdpPacket(DatagramPacket packet) throws Exception {
        int length = packet.getLength();
        // A 16-byte packet equal to this side's key is the peer's ping and is echoed to its
        // sender; one equal to the peer's key is that echo coming back.
        if (length == 16) {
            String text = new String(packet.getData(), 0, 16);
            if (text.equals(localKeyHint)) {
                mediaSocket.send(new DatagramPacket(packet.getData(), 16, packet.getSocketAddress()));
                return;
            }
            if (text.equals(remoteKeyHint)) {
                final InetAddress address = packet.getAddress();
                final int port = packet.getPort();
                String ip = address.getHostAddress();
                // Only a pong from the peer's c1 or c2 pair counts, and only the first one posts
                // PongReceivedRunnable.
                if ((ip.equals(candidate1Ip) && port == candidate1Port) || (ip.equals(candidate2Ip) && port == candidate2LocalPort)) {
                    if (!gotPong1Or2) {
                        gotPong2 = gotPong1Or2 = true;
                        handler.post(new PongReceivedRunnable(this, address, port));
                    }
                } else if (ip.equals(candidate3Ip) && port == candidate3Port) {
                    // A pong from c3 is only noted.
                    gotPong3 = true;
                }
                return;
            }
        }
        // Voice is taken only during the call and only at exactly 70 bytes; other sizes are
        // dropped.
        if (inCall && length == getVoicePacketLength()) {
            packetCount++;
            short samples = nativeLib.incoming(packet.getData(), pcm);
            if (samples > 0) {
                audioTrack.write(pcm, 0, samples);
            }
        }
    }

    /** 4-byte counter and two GSM frames (NativeLib). */
    int getVoicePacketLength() {
        return 70;
    }

    void startCall() {
        // Only a call still in its checks with an open socket can start.
        if (callState != CHECKING || mediaSocket == null) {
            return;
        }
        messages = new ArrayList<TimestampedValue>();
        nativeLib = new NativeLib();
        // Both keys and the Call-ID go to NativeLib, so both sides give it the same three values.
        nativeLib.init(localKeyHint.getBytes(), remoteKeyHint.getBytes(), callId.getBytes());
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        // 8 kHz mono 16-bit; at least 3200 bytes, which is 1600 samples or 200 ms.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200), AudioTrack.MODE_STREAM);
        audioTrack.play();
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200));
        audioRecord.startRecording();
        bufferedSamples = 0;
        // The counter starts at a random value for each call.
        packetCounter = new SecureRandom().nextInt();
        packetCount = 0;
        localHold = false;
        remoteHold = false;
        audioRunning = true;
        recordThread = new Thread(new RecordingLoop(this));
        recordThread.start();
        // inCall is set only after the audio objects exist, since the UDP thread writes to
        // audioTrack once it is true.
        inCall = true;
        callState = TALKING;
        callStartTime = SystemClock.elapsedRealtime();
        // The first quality report runs one second into the call.
        handler.postDelayed(connQualityTask, 1000);
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            // Devices without a proximity sensor skip it.
            sensors.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        broadcast("CallStarted", "Callee", callee);
    }

    /** Ends the call of this side: BYE once the callee answered, CANCEL before. */
    void hangup() {
        // Other states do nothing here.
        if (callState == CHECKING || callState == TALKING) {
            sendRequest("BYE", remoteNo, localTag, remoteTag, callId, ++callCseq, newBranch(), "", "");
            endCall();
        }
    }

    void setHold(boolean hold) {
        if (callState == TALKING && hold != localHold) {
            localHold = hold;
            // The body "hold" or "resume" matches what the INFO branch of onSipMessage reads.
            sendRequest("INFO", remoteNo, localTag, remoteTag, callId, ++callCseq, newBranch(), "Content-Type: text/plain\r\n",
                    hold ? "hold" : "resume");
        }
    }

    /** Stops the media of a voice call and reports CallEnded. */
    void endCall() {
        // Taken before anything is reset, because only a real voice call is cleared and reported
        // at the end.
        boolean wasCall = callState == CHECKING || callState == TALKING;
        handler.removeCallbacks(pingTask);
        handler.removeCallbacks(checksDeadline);
        handler.removeCallbacks(connQualityTask);
        // Flags drop first so the receive and recording loops stop handing work to the audio
        // objects.
        inCall = false;
        checkingConnection = false;
        audioRunning = false;
        DatagramSocket socket = mediaSocket;
        mediaSocket = null;
        if (socket != null) {
            // Closing the socket also ends a receive the UDP thread is blocked in.
            socket.close();
        }
        try {
            if (recordThread != null) {
                // Waits up to one second for each thread before the audio objects they use are
                // released.
                recordThread.join(1000);
            }
            if (udpThread != null) {
                udpThread.join(1000);
            }
        } catch (InterruptedException e) {
            log("INFO", "Interrupted");
        }
        recordThread = udpThread = null;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        // Audio mode, speakerphone and sensor are reset only when startCall had run.
        if (nativeLib != null) {
            nativeLib.deInit();
            nativeLib = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(false);
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(proximityListener);
        }
        remoteAddress = null;
        remotePort = 0;
        // Called from clearCall in CALLING, wasCall is false, so clearCall is not entered again.
        if (wasCall) {
            clearCall();
            broadcast("CallEnded");
        }
    }

    /** Forgets the call or picture session (its media must be stopped already). */
    void clearCall() {
        handler.removeCallbacks(resetTask);
        // Ringing owns the ringtone and notification 2, released here.
        if (callState == RINGING) {
            stopPlayer(ringPlayer);
            ringPlayer = null;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
        }
        // An unanswered voice call already opened its media socket in openMedia, so endCall closes
        // it.
        if (callState == CALLING) {
            endCall();
        }
        // The shuv player of a picture session is left alone.
        callState = IDLE;
        callId = null;
        muted = false;
        localHold = false;
        remoteHold = false;
    }

    /**
     * Gives up the call transactions: an outgoing call nobody answered is cancelled and reported
     * missed, everything else is ended on this side only.
     */
    void killTransactions(String msg) {
        if (callState == CALLING) {
            // From disconnect, connected is already false, so no CANCEL is sent on the lost
            // socket.
            if (connected) {
                sendCancel();
            }
            recordMissedCall(0, null);
            clearCall();
            broadcast("OutgoingCallStatus");
        } else if (callState == IMAGE_OUT) {
            voipDisabled = false;
            clearCall();
            sendImageSent(0);
        } else if (callState == RINGING) {
            clearCall();
            broadcast("IncomingCallCancelled");
        } else if (callState == CHECKING || callState == TALKING) {
            endCall();
        }
        // Killed is always broadcast, with "Msg" only when a message is given.
        if (msg != null) {
            broadcast("Killed", "Msg", msg);
        } else {
            broadcast("Killed");
        }
    }
}
