/*
 * Drives the Messages tab of a Container opened through ContactsFragmentTest helpers, with
 * messages and calls created on StubServer through ShuvServiceTest.api. messagesTab waits until
 * shuvs are loaded, pushes an "m" notification and waits for the unread badge before switching
 * tabs, so the list holds the downloaded messages. openChat and child reach the
 * ConversationFragment nested in the tab, and assertions check both the views and the local
 * Messages table. The service is stopped after every test.
 */
package com.torledex.shuv;

import static com.torledex.shuv.ContactsFragmentTest.child;
import static com.torledex.shuv.ContactsFragmentTest.tap;
import static com.torledex.shuv.ContactsFragmentTest.texts;
import static com.torledex.shuv.ContactsFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

/** Job 16: the Messages tab against the stand-in, from Container's start. */
@RunWith(ShuvTestRunner.class)
public class MessagesFragmentTest {
  /** A push tells of new messages: the service downloads them (get_messages), then the Messages tab opens. */
  static MessagesFragment messagesTab(Container c) throws Exception {
    until(() -> !ShuvService.getInstance().loadingShuvs);
    ShuvServiceTest.push(c, "m", "New message");
    // A visible badge shows the pushed messages were counted, so the tab opened next lists them.
    until(() -> c.findViewById(R.id.badgeMessages).getVisibility() == View.VISIBLE);
    c.switchTab("Messages", null);
    // Waits for the fragment to be resumed, not only added, before its listView is used.
    until(() -> c.getTabFragment("Messages") != null && c.getTabFragment("Messages").isResumed());
    return (MessagesFragment) c.getTabFragment("Messages");
  }

  /** Taps the conversation with the number; answers the chat it opens. */
  static ConversationFragment openChat(MessagesFragment m, String number) throws Exception {
    // Every row is checked and each match clicked; child(m) is read once, after the loop.
    for (int i = 0; i < m.listView.getCount(); i++) {
      if (((MessageItem) m.listView.getItemAtPosition(i)).number.equals(number)) m.listView.performItemClick(null, i, 0);
    }
    return (ConversationFragment) child(m);
  }

  @After
  public void stop() throws InterruptedException {
    new ShuvServiceTest().stop();
  }

  static String badge(Container c) {
    return ((TextView) c.findViewById(R.id.badgeMessages)).getText().toString();
  }

  /** Unread badge; opening a chat reads it; send_message; select and delete; clear the chat, clear all; new chat by the picker. */
  @Test
  public void listReadSendDeleteClearAndPick() throws Exception {
    // Only one of the two senders is in the phone contacts, which is why the list later shows a
    // name for one and a bare number for the other.
    ContactsFragmentTest.phoneContacts(new String[0], new String[] { "15550001111" });
    Container c = ContactsFragmentTest.open("15557770010");
    ContactsFragmentTest.contactsTab(c);
    ShuvServiceTest.api("command=send_message&username=15550003333&password=shuv3333&msg_target=15557770010&msg_body=Hi+from+Cara");
    ShuvServiceTest.api("command=send_message&username=15550001111&password=shuv1111&msg_target=15557770010&msg_body=Hi+from+Ann");
    MessagesFragment m = messagesTab(c);
    // Row order is not fixed, so the pattern accepts the named and the numbered row in either
    // order.
    assertTrue(texts(m.listView, R.id.label1).matches("\\[(Ann Smith, 15550003333|15550003333, Ann Smith)\\]"));
    // Two unread at first; opening one chat leaves 1, while the other sender's message stays Read
    // = 0 in the local table.
    assertEquals("2", badge(c));
    ConversationFragment chat = openChat(m, "15550001111");
    assertEquals("1", badge(c));
    assertEquals(1, ShuvServiceTest.count("SELECT COUNT(*) FROM Messages WHERE Read = 0 AND Sender = ?", "15550003333"));
    chat.messageInput.setText("Hello Ann");
    chat.getView().findViewById(R.id.btnSend).performClick();
    // Sending adds the outgoing text as a second row; the recipient's get_messages then shows it
    // from this account, and the input box is emptied.
    until(() -> chat.messageList.getCount() == 2);
    assertTrue(ShuvServiceTest.api("command=get_messages&username=15550001111&password=shuv1111").contains("\"from\":\"15557770010\",\"body\":\"Hello Ann\""));
    assertEquals("", chat.messageInput.getText().toString());
    // a shuv assigned from the chat, answered with a page that is not the assignment: a message
    StubServer.garbleNext = "assign_ringtone";
    chat.getView().findViewById(R.id.btnTitle).performClick();
    tap(R.id.btn_3);
    ContactsFragmentTest.pickShuv((UserData) child(chat));
    ContactsFragmentTest.unableToConnect();

    // btnTopRight shows the check boxes; checking row 0, the received message, puts a count of 1
    // on the delete button, and deleting leaves only the sent text.
    chat.getView().findViewById(R.id.btnTopRight).performClick();
    chat.messageList.getAdapter().getView(0, null, chat.messageList).findViewById(R.id.rightCheck).performClick();
    assertEquals(c.getString(R.string.delete) + "(1)", ((TextView) chat.getView().findViewById(R.id.btnDelete)).getText().toString());
    chat.getView().findViewById(R.id.btnDelete).performClick();
    assertEquals("[Hello Ann]", texts(chat.messageList, R.id.lblMessage));
    // After the second top-right press, btnTopLeft and then btn2 clear the chat: no local message
    // to or from that number remains; the next btnTopLeft press closes the chat.
    chat.getView().findViewById(R.id.btnTopRight).performClick();
    chat.getView().findViewById(R.id.btnTopLeft).performClick();
    tap(R.id.btn2);
    assertEquals(0, ShuvServiceTest.count("SELECT COUNT(*) FROM Messages WHERE Sender = ? OR Receiver = ?", "15550001111", "15550001111"));
    chat.getView().findViewById(R.id.btnTopLeft).performClick();
    until(() -> m.getChildFragmentManager().getBackStackEntryCount() == 0);
    // The cleared conversation drops out, leaving only the other sender's row.
    assertEquals("[15550003333]", texts(m.listView, R.id.label1));

    // btnClear confirmed with btn2 empties both the list and the whole Messages table.
    m.getView().findViewById(R.id.btnClear).performClick();
    tap(R.id.btn2);
    assertEquals(0, m.listView.getCount());
    assertEquals(0, ShuvServiceTest.count("SELECT COUNT(*) FROM Messages"));

    // btnNew opens a ContactsFragment as the child; clicking its row 1 opens a
    // ConversationFragment whose title is that contact's name in upper case.
    m.getView().findViewById(R.id.btnNew).performClick();
    ContactsFragment picker = (ContactsFragment) child(m);
    picker.contactList.performItemClick(null, 1, 0);
    until(() -> m.getChildFragmentManager().findFragmentByTag("child") instanceof ConversationFragment);
    assertEquals("ANN SMITH", ((TextView) child(m).getView().findViewById(R.id.btnTitle)).getText().toString());
  }

  /** A missed call with Bob's shuv plays it (marked played); Cara's picture opens from the chat and its shuv counts. */
  @Test
  public void playAReceivedShuvAndOpenAReceivedPicture() throws Exception {
    Container c = ContactsFragmentTest.open("15557770011");
    // The assignment's id comes from the first object of the assign_ringtone answer, and accepting
    // it once ties that caller's shuv to the missed call made next.
    String given = ShuvServiceTest.api("command=assign_ringtone&username=15550002222&password=shuv2222&assign_target=15557770011&assign_type=1&assign_shuv=100");
    ShuvServiceTest.api("command=accept_shuv&username=15557770011&password=pw&shuv_id=100&mode=once&assignment_id="
        + new JSONArray(given).getJSONObject(0).getString("id"));
    ShuvServiceTest.api("command=call_notify&username=15550002222&password=shuv2222&call_target=15557770011&call_type=0");
    // The second call carries a call_extra whose pipe-separated fields name a picture and shuv
    // 101; it becomes the picture row opened later.
    ShuvServiceTest.api("command=call_notify&username=15550003333&password=shuv3333&call_target=15557770011&call_type=1"
        + "&call_extra=Image%3A+CaraPic000000001%7Ctone_101%7C0%7C101");
    // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it; this gives the
    // tone URL 3000 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music.ringtones.example/tone_100.mp3"), new MediaInfo(3000, 0));
    MessagesFragment m = messagesTab(c);
    assertEquals(2, m.listView.getCount());
    ConversationFragment chat = openChat(m, "15550002222");
    View call = chat.messageList.getAdapter().getView(0, null, chat.messageList);
    assertEquals(c.getString(R.string.missed_call), ((TextView) call.findViewById(R.id.lblTop)).getText().toString());
    // Tapping the missed-call row plays its shuv: the top label turns into the tone's title, the
    // row's NonMsg becomes 2, and the left icon shows btn_stop.
    call.findViewById(R.id.contentContainer).performClick();
    assertEquals("Cat Meow", ((TextView) call.findViewById(R.id.lblTop)).getText().toString());
    assertEquals(1, ShuvServiceTest.count("SELECT COUNT(*) FROM Messages WHERE Sender = ? AND NonMsg = 2", "15550002222"));
    assertEquals(R.drawable.btn_stop, shadowOf(((ImageView) call.findViewById(R.id.leftIcon)).getDrawable()).getCreatedFromResId());

    // The child back stack must be empty before the other conversation is opened from the list.
    chat.getView().findViewById(R.id.btnTopLeft).performClick();
    until(() -> m.getChildFragmentManager().getBackStackEntryCount() == 0);
    ConversationFragment pictures = openChat(m, "15550003333");
    View picture = pictures.messageList.getAdapter().getView(0, null, pictures.messageList);
    assertEquals(c.getString(R.string.new_shuv_pic), ((TextView) picture.findViewById(R.id.lblTop)).getText().toString());
    // The picture opens asynchronously: the wait covers both imageDialog and the inner image of
    // ivImage, and the SonyStats row for shuv 101 is polled because it is written later still.
    picture.findViewById(R.id.contentContainer).performClick();
    until(() -> c.imageDialog.getVisibility() == View.VISIBLE
        && ((AdvancedImageView) c.findViewById(R.id.ivImage)).imageView.getVisibility() == View.VISIBLE);
    assertEquals(c.getString(R.string.pic_viewed), ((TextView) picture.findViewById(R.id.lblTop)).getText().toString());
    until(() -> ShuvServiceTest.count("SELECT COUNT(*) FROM SonyStats WHERE ShuvID = ?", "101") == 1);
  }
}
