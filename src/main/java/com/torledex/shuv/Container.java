/*
 * Hosts the app's four-tab main screen and reacts to notices from ShuvService. onCreate builds the
 * tabs, binds the billing service, registers two receivers for the SHUV_SERV_NOT broadcast, and
 * then either starts ShuvService with stored credentials or opens Login. Tab switches go through
 * onTabChanged, which detaches the previous fragment and adds or attaches the new one by tag;
 * switchTab and the back key route work to those fragments. Broadcasts and push notifications
 * drive call dialogs, alerts, the unread badge and an in-layout incoming-image panel whose state
 * lives in pendingData and pendingSender. Between onStart and onStop the activity registers itself
 * with ShuvService so pushes can reach it directly.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;

public class Container extends FragmentActivity implements ServiceConnection, View.OnClickListener, TabHost.OnTabChangeListener {
	
	TabHost tabHost;
	/**
	 * Tag of the tab whose fragment is attached. It is null until the first onTabChanged, which is
	 * why that method skips the detach step on its first run.
	 */
	private String currentTab;
	
	TextView timerLabel;
	
	/**
	 * Badge over the Messages tab. Its text doubles as the unread count, so setBadgeCount always
	 * leaves a parseable integer in it ("0" when hidden).
	 */
	private TextView badgeText;
	
	View tabShade;
	
	long timestamp;
	
	ImageView indicator1;
	ImageView indicator2;
	ImageView indicator3;
	
	Handler handler;
	
	Runnable callTimerTick;
	Runnable tabChangeTask;
	
	/**
	 * Task handed to switchTab for a tab that isn't current; it is stored here and not run by
	 * switchTab itself.
	 */
	Runnable pendingTabTask;
	
	private AdvancedImageView image;
	private ImageView placeholder;
	
	private Button showButton;
	private Button closeButton;
	private Button ignoreButton;
	
	private TextView title;
	private TextView subtitle;
	
	/**
	 * Incoming image payload and its sender. showIncomingImage sets them and hideShuvDialog clears
	 * them; playShuvImage and sendIgnoreMessage read them, so both must run while the panel is
	 * open.
	 */
	private String pendingData;
	private String pendingSender;
	
	LinearLayout imageDialog;
	private RelativeLayout imageDialogBack;
	
	Drawable greenDrawable;
	Drawable offDrawable;
	
	/**
	 * The call dialog. showIncomingCall and showCallDialog only build one while this is null, and
	 * the AcceptCall notice reuses it.
	 */
	ShuvAlertDialog dialog;
	
	private BroadcastReceiver receiver;
	
	private BroadcastReceiver statusReceiver;
	
	private Ringtone alertRingtone;
	
	Ringtone sendRingtone;
	
	/**
	 * Intent delivered through onNewIntent; it is consumed and cleared at the next onStart.
	 */
	private Intent pendingIntent;
	
	/**
	 * Receives SHUV_SERV_NOT broadcasts and dispatches on the "Type" extra. Call notices drive the
	 * call dialog, and several error or info types show a plain alert with the "Message" extra.
	 * Data-refresh types reload whichever tab fragments already exist, and ShuvReceived opens the
	 * incoming-image panel.
	 */
	public class ServiceNoticeReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	
			String type = intent.getStringExtra("Type");
			
			if (type.equals("InitializeShuv")) {
				
				playShuvImage();
				
			}
			else if (type.equals("CancelShuv")) {
				
				hideShuvDialog();
				
			}
			else if (type.equals("OutgoingCall")) {
				
				showCallDialog(intent);
	    		
			}
			else if (type.equals("AcceptCall")) {      	  
	    	  
		      	  // Turns the existing outgoing-call dialog into its connected state: the icon is
		      	  // hidden, the title names the callee and an end-call button is added.
		      	  ImageView iconView = (ImageView) dialog.findViewById(com.torledex.shuv.R.id.imageIcon);
				  iconView.setVisibility(View.GONE);
				  
				  TextView title = (TextView) dialog.findViewById(com.torledex.shuv.R.id.title);
				  title.setText(getString(com.torledex.shuv.R.string.connected_to_call) + intent.getStringExtra("Callee"));
				  
				  dialog.addCancelButton(getString(R.string.Voice_Call_Label_End), new EndCallClickListener(Container.this));
				  
			}
			else if (type.equals("IncomingCall")) {                      	  
	    		  
		      	 showIncomingCall(intent);
		      	  
			}
			else if (type.equals("IncomingCallFailed") 
					|| type.equals("UnreadMessages")
					|| type.equals("DownloadedAd")
					|| type.equals("RejectedEnded")
					|| type.equals("OutgoingCallFailure")
					|| type.equals("VersionTest")) {

				showAlert(intent.getStringExtra("Message"));
				
			}
			else if (type.equals("DownloadedNewMessages")) {
				
				// Only positive counts are pushed to the badge here, so a zero count leaves the
				// badge as it was.
				int count = ShuvService.getInstance().getUnreadCount();
				
				if(count > 0)
					setBadgeCount(count);

				// getTabFragment returns null for tabs never opened, since onTabChanged creates
				// fragments on first visit; those tabs load fresh when first shown.
				Fragment messages = getTabFragment("Messages");
				
				if(messages != null)					
					((MessagesFragment) messages).reloadMessages();
				
			}
			else if (type.equals("NewContacts")) {
				
				Fragment contacts = getTabFragment("Contacts");
				
				if(contacts != null)					
					((ContactsFragment) contacts).loadEmailContacts();
				
			}
			else if (type.equals("NewShuvs")) {
				
				Fragment shuvs = getTabFragment("Shuvs");
				
				if(shuvs != null)					
					((UserData) shuvs).refreshShuvs();
				
			}
			else if (type.equals("ShuvReceived")) {
				
				showIncomingImage(intent.getStringExtra("Data"), intent.getStringExtra("Sender"), intent.getStringExtra("Message"));
				
			}
			  
	    }
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(com.torledex.shuv.R.layout.container);
		
		offDrawable = getResources().getDrawable(com.torledex.shuv.R.drawable.off);
		greenDrawable = getResources().getDrawable(com.torledex.shuv.R.drawable.green);
		
		timerLabel = (TextView) findViewById(com.torledex.shuv.R.id.lblTimer);
		
		indicator1 = (ImageView) findViewById(com.torledex.shuv.R.id.ivIndicator1);
		indicator2 = (ImageView) findViewById(com.torledex.shuv.R.id.ivIndicator2);
		indicator3 = (ImageView) findViewById(com.torledex.shuv.R.id.ivIndicator3);
		
		Typeface font = FontCache.getTypeface("futura.ttf", Container.this);
		
		imageDialog = (LinearLayout) findViewById(R.id.dlgImage);
		imageDialogBack = (RelativeLayout) findViewById(R.id.dlgImageBack);
		
		title = (TextView) findViewById(R.id.title);
		title.setTypeface(font);
		
		subtitle = (TextView) findViewById(R.id.subTitle);
		subtitle.setTypeface(font);
		
		image = (AdvancedImageView) findViewById(R.id.ivImage);
		placeholder = (ImageView) findViewById(R.id.ivPlaceholder);
		
		showButton = (Button) findViewById(R.id.btnShow);
		showButton.setTypeface(font);
		showButton.setOnClickListener(this);
		
		closeButton = (Button) findViewById(R.id.btnClose);
		closeButton.setTypeface(font);
		closeButton.setOnClickListener(this);
		
		ignoreButton = (Button) findViewById(R.id.btnIgnore);
		ignoreButton.setTypeface(font);
		ignoreButton.setOnClickListener(this);
		
		tabShade = findViewById(R.id.tabShade);
		
		sendRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://com.torledex.shuv/raw/2131034115"));
		
		alertRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://com.torledex.shuv/raw/2131034112"));
		
		handler = new Handler();
		
		callTimerTick = new TimerTickRunnable(this);
		
		tabChangeTask = new TabChangeRunnable(this);
		
		// Binds the in-app billing service. onServiceConnected and onServiceDisconnected keep
		// billingService current, and onDestroy unbinds.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), 
				this, Context.BIND_AUTO_CREATE);
		
		// Both receivers listen for the same action under the same permission; each gets every
		// notice and filters it itself.
		receiver = new ServiceNoticeReceiver();
		
		registerReceiver(receiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
		
		statusReceiver = new com.torledex.shuv.ShuvStatusReceiver(this);
		
		registerReceiver(statusReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
		
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Scale factor relative to the 160 dpi baseline; for example, 320 dpi gives 2.0.
		float logicalDensity = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		
		int quarter = getWindowManager().getDefaultDisplay().getWidth() / 4;
		
		badgeText = (TextView) findViewById(R.id.badgeMessages);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)badgeText.getLayoutParams();
		params.topMargin = (int)(logicalDensity * 2f);
		// Places the badge 25 dp left of the tab row's right edge. On a 720 px wide screen at
		// density 2, quarter is 180 and leftMargin is 720 - 50 = 670. quarter * 4 drops the
		// division remainder, so a 721 px screen also gives 720.
		params.leftMargin = (int)((quarter * 4) - (logicalDensity * 25f));
		badgeText.setLayoutParams(params);
		
		badgeText.setVisibility(View.INVISIBLE);
		
		LayoutInflater inflater = getLayoutInflater();
		
		View homeTab = inflater.inflate(R.layout.tabs_bg, null);
		
		// Only the Home indicator hides its divider; Home is added first and so sits leftmost.
		ImageView divider = ((ImageView)homeTab.findViewById(R.id.tabDivider));
		
		divider.setVisibility(View.GONE);
		
		((ImageView)homeTab.findViewById(R.id.tabIcon)).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.tab_home_selector));
		
		((TextView)homeTab.findViewById(R.id.tabText)).setText(getString(R.string.home));
		
		View contactsTab = inflater.inflate(R.layout.tabs_bg, null);
		((ImageView)contactsTab.findViewById(R.id.tabIcon)).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.tab_contacts_selector));
		
		((TextView)contactsTab.findViewById(R.id.tabText)).setText(getString(R.string.contacts));
		
		View shuvsTab = inflater.inflate(R.layout.tabs_bg, null);
		((ImageView)shuvsTab.findViewById(R.id.tabIcon)).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.tab_shuvs_selector));
		
		((TextView)shuvsTab.findViewById(R.id.tabText)).setText(getString(R.string.shuvs));
		
		View messagesTab = inflater.inflate(R.layout.tabs_bg, null);
		((ImageView)messagesTab.findViewById(R.id.tabIcon)).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.tab_messages_selector));
		
		((TextView)messagesTab.findViewById(R.id.tabText)).setText(getString(R.string.messages));
        
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        
        tabHost.setup();
        
        // The tab tags are the same strings onTabChanged uses as fragment tags. Tab content comes
        // from EmptyTabContentFactory, while the real fragments go into android.R.id.tabcontent.
        tabHost.addTab(tabHost.newTabSpec("Home").setIndicator(homeTab)
                .setContent(new EmptyTabContentFactory(this, this)));
        
        tabHost.addTab(tabHost.newTabSpec("Contacts").setIndicator(contactsTab)
                .setContent(new EmptyTabContentFactory(this, this)));
        
        tabHost.addTab(tabHost.newTabSpec("Shuvs").setIndicator(shuvsTab)
                .setContent(new EmptyTabContentFactory(this, this)));
        
        tabHost.addTab(tabHost.newTabSpec("Messages").setIndicator(messagesTab)
                .setContent(new EmptyTabContentFactory(this, this)));
        
        tabHost.setOnTabChangedListener(this);
        
        // The first tab becomes current while no listener is set yet, so onTabChanged is called by
        // hand to attach the Home fragment.
        onTabChanged("Home");
        
        SharedPreferences preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        
        // Each first-time flag reads -1 when absent and is then stored as 1, so later launches see
        // it as set.
        int firstTimeContacts = preferences.getInt("first_time_contacts", -1);
        
        if(firstTimeContacts < 0) {
        	
        	SharedPreferences.Editor editor = preferences.edit();
			
			editor.putInt("first_time_contacts", 1);
			editor.commit();
        	
        }
        
        int firstTimeTutorial = preferences.getInt("first_time_tutorial", -1);
        
        if(firstTimeTutorial < 0) {
        	
        	SharedPreferences.Editor editor = preferences.edit();
			
			editor.putInt("first_time_tutorial", 1);
			editor.commit();
        	
        }
        
        String user = preferences.getString("user", null);
        
        String pass = preferences.getString("pass", null);
        
        // The stored password is decrypted before the check. The service starts only when both the
        // user and the decrypted password are non-null; otherwise Login opens with request code
        // 1001, and onActivityResult answers that code by starting the service.
        if(pass != null)
        	pass = ShuvService.decryptAes(pass);
        
        if(user != null && pass != null) {
        	
        	Intent intent = new Intent(this, ShuvService.class);
        	intent.putExtra("Status", true);
        	
        	startService(intent);
        	
        }
        else {
        	
        	Intent intent = new Intent(this, Login.class);
    		startActivityForResult(intent, 1001);
        	
        }
		
	}
	
	/**
	 * Shown for an IncomingCall notice. It is non-cancelable and has reject and accept buttons in
	 * red and dark blue; nothing happens while a dialog is already held in the dialog field.
	 */
	void showIncomingCall(Intent intent) {
		
		if(dialog == null) {
			
			dialog = (new ShuvAlertDialog(Container.this))
                    .setTitleText(getString(com.torledex.shuv.R.string.incoming_call) + intent.getStringExtra("Callee"))
                    .setCancelableOption(false)
                    .setButtonColors(new int[] {getResources().getColor(com.torledex.shuv.R.color.red),
                            getResources().getColor(com.torledex.shuv.R.color.dark_blue)})
                    .setFirstButton(getString(com.torledex.shuv.R.string.reject), new RejectCallClickListener(Container.this))
                    .setSecondButton(getString(com.torledex.shuv.R.string.accept), new AcceptCallClickListener(Container.this));
			
			dialog.show();
			
		}
		
	}
	
	/**
	 * Outgoing calls switch to Home first. Image sends (Image extra true) stay on the current tab
	 * and get only a title, with no cancel button.
	 */
	void showCallDialog(Intent intent) {
		
		if(dialog == null) {
		
			if(!intent.getBooleanExtra("Image", false))
				switchTab("Home", null);
	      	  
	      	dialog = new ShuvAlertDialog(Container.this);

			if(intent.getBooleanExtra("Image", false))
				dialog.setTitleText(getString(com.torledex.shuv.R.string.pic_sending) + intent.getStringExtra("Callee"));
			else {
				
				dialog.setTitleText(getString(com.torledex.shuv.R.string.calling) + intent.getStringExtra("Callee"));
				dialog.setSingleButton(getString(com.torledex.shuv.R.string.cancel), new CancelCallClickListener(Container.this));
				
			}
			
			dialog.setCancelableOption(false);
			
			dialog.show();
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1001 (Login) starts ShuvService whatever the result code, 1002 handles a
		// purchase result, and any other code goes to the superclass.
		if(requestCode == 1001) {
			
			Intent intent = new Intent(this, ShuvService.class);
        	intent.putExtra("Status", true);
        	
        	startService(intent);
			
		}
		else if(requestCode == 1002) {
        
	        if(resultCode == RESULT_OK) {
	          
	          try {
	        	  
	        	  // The purchase data is a JSON string. Its orderId and purchaseToken are saved
	        	  // under keys prefixed with the user name (a null user gives "null_order_id"),
	        	  // the same keys restorePurchase reads, and are then sent for verification. Any
	        	  // parse or missing-field error is rethrown unchecked.
	        	  JSONObject o = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
	        	  String orderId = o.getString("orderId");
	        	  String purchaseToken = o.getString("purchaseToken");
	        	  
	        	  SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
	        	  
	        	  String user = preferences.getString("user", null);
	      		
	        	  SharedPreferences.Editor editor = preferences.edit();
	      		  editor.putString(user + "_order_id", orderId);
        		  
        		  editor.putString(user + "_purchase_token", purchaseToken);
        		  editor.commit();
        		  
	        	  verifyPurchase(orderId, purchaseToken);
	        	  
			  } catch(Exception exc) {
	        	  
				  throw new RuntimeException(exc);
				  
			  }
	        	  
	        }
		
		}
		else
			super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	protected void onDestroy() {
		
		// Reverses the binding and both receiver registrations made in onCreate.
		unbindService(this);
		
		unregisterReceiver(receiver);
		
		unregisterReceiver(statusReceiver);
		
		super.onDestroy();	
		
	}
	
	public void verifyPurchase(String orderId, String purchaseToken) {
		
		// The progress dialog is handed to VerifyPurchaseTask together with the order data.
		ShuvProgressDialog dialog = new ShuvProgressDialog(this);
		dialog.setMessage(getString(R.string.please_wait));		
		dialog.show();
		
		new VerifyPurchaseTask(this, orderId, purchaseToken, dialog).execute();
		
	}
	
	public void setBadgeCount(int count) {
		
		// Zero or negative counts hide the badge but still write "0", which keeps getBadgeCount's
		// parseInt working.
		if(count > 0) {
			
			badgeText.setText(String.valueOf(count));
			badgeText.setVisibility(View.VISIBLE);
			
		}
		else {
			
			badgeText.setText("0");
			badgeText.setVisibility(View.INVISIBLE);
			
		}
		
	}
	
	public int getBadgeCount() {
		
		return(Integer.parseInt(badgeText.getText().toString()));
		
	}

	/**
	 * The unread count is not stored separately; these two methods just read and write the badge.
	 */
	public int getUnreadCount() {
		
		return(getBadgeCount());
		
	}
	
	public void setUnreadCount(int count) {
		
		setBadgeCount(count);
		
	}
	

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// On Home and Messages, a tap outside a focused EditText clears focus and hides the
		// keyboard. On Shuvs the touch is fed to the fragment's gestureDetector. In every case the
		// event still continues to the normal dispatch.
		if(tabHost.getCurrentTabTag().equals("Home") 
				|| tabHost.getCurrentTabTag().equals("Messages")) {
			
			// Hide the keyboard when the user taps outside the focused text field.
			View v = getCurrentFocus();
		    if ( v instanceof EditText) {
		        
		        int coords[] = {0, 0};
		        
		        v.getLocationOnScreen(coords);
		        
		        // Converts screen coordinates into the field's parent coordinates. For a field
		        // with left 40 sitting at screen x 100, a raw x of 130 becomes 130 + 40 - 100 =
		        // 70, which is then compared with left and right.
		        float x = ev.getRawX() + v.getLeft() - coords[0];
		        float y = ev.getRawY() + v.getTop() - coords[1];

		        // Only ACTION_UP counts, so the check acts once per tap rather than on every move.
		        if (ev.getAction() == MotionEvent.ACTION_UP 
		            && (x < v.getLeft() || x >= v.getRight()
		            || y < v.getTop() || y > v.getBottom()) ) { 
 
		            v.clearFocus();
		            InputMethodManager imm = 
		            		(InputMethodManager) getSystemService(
		                    Context.INPUT_METHOD_SERVICE);
		            
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            
		        }
		   
		    }
		    
		}
		else if(tabHost.getCurrentTabTag().equals("Shuvs")) {
			
			UserData fragment = (UserData) getSupportFragmentManager().findFragmentByTag("Shuvs");
			
			if(fragment != null) {
				
				// The gesture detector only sees touches while the Shuvs fragment has no child
				// fragments on its back stack.
				if(fragment.getChildFragmentManager().getBackStackEntryCount() == 0)
					fragment.gestureDetector.onTouchEvent(ev);
				
			}
			
		}
	    
	    return super.dispatchTouchEvent(ev);
		
	}

	public void showLoginScreen() {
		
		Intent intent = new Intent(this, Login.class);
		startActivityForResult(intent, 1001);
		
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Registers this activity so GcmBroadcastReceiver delivers pushes through onNotification
		// instead of posting a system notification; onStop clears the registration.
		ShuvService.setContainer(this);
		
		ShuvService service = ShuvService.getInstance();
      			
		// ShuvService.getInstance is null before the service has started, and the reloads are
		// skipped in that case.
		if(service != null) {
			
			service.loadShuvs();
    		service.loadAds();
    		service.loadAd();
    		
    		service.startConnectionChecks();
			
		}
		
		if(this.pendingIntent != null) {
			
			// The "type" and "from" extras come from the notification intent built in
			// GcmBroadcastReceiver. "c" reloads shuvs; "m" also opens the sender's message thread;
			// "a" reloads ads and opens the shuv manager on the Shuvs tab.
			String type = pendingIntent.getStringExtra("type");
    		
	    	if(type != null && type.equals("c")) {
	    		
	    		ShuvService.getInstance().loadShuvs();
	    		
	    	}
	    	else if(type != null &&type.equals("m")) {
	    		
	    		ShuvService.getInstance().loadShuvs();
	    		
	    		final String phoneNumber = pendingIntent.getStringExtra("from");
	    		
	    		switchTab("Messages", new ShowMessageThreadRunnable(Container.this, phoneNumber));
	    		
	    	}
	    	else if(type != null && type.equals("a")) {
	    		
	    		ShuvService.getInstance().loadAds();
	    		
	    		switchTab("Shuvs", new OpenShuvManagerRunnable(Container.this));
	    		
	    	}
			
	    	// Cleared so the same notification isn't acted on again at a later onStart.
	    	this.pendingIntent = null;
	    	
		}
		
	}
	
	@Override
	protected void onStop() {
		
		ShuvService.setContainer(null);
		
		super.onStop();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    
		// Back is always consumed. The innermost fragment, reached by following "child" tags, gets
		// onCompleted, and the activity's default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	ShuvBaseFragment tab = (ShuvBaseFragment) getSupportFragmentManager().findFragmentByTag(currentTab);
	    	
	    	// Walk down to the innermost child fragment.
	    	while(true) {
	    		
	        	Fragment test = tab.getChildFragmentManager().findFragmentByTag("child");
	        	
	        	if(test != null)
	        		tab = (ShuvBaseFragment) test;
	        	else
	        		break;
	        	
	        }
	    	
	    	tab.onCompleted();
	    	
	        return true;
	        
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onTabChanged(String tag) {
		
		// The transaction is kept in the field and not committed in this method. tabChangeTask is
		// posted to the handler, so it runs after this call returns.
		transaction = getSupportFragmentManager().beginTransaction();
		
		if (currentTab != null) {
			
            Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(currentTab);
            transaction.detach(previousFragment);

        }
		
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
		
		// Fragments are created by tag on first visit and detached, not removed, when left. Later
		// visits reattach the same instance with its state.
		if (currentFragment == null) {
			
			if(tag.equals("Contacts"))
				currentFragment = Fragment.instantiate(this, ContactsFragment.class.getName());
			else if(tag.equals("Shuvs"))
				currentFragment = Fragment.instantiate(this, UserData.class.getName());
			else if(tag.equals("Messages"))
				currentFragment = Fragment.instantiate(this, MessagesFragment.class.getName());
			else if(tag.equals("Home"))
				currentFragment = Fragment.instantiate(this, ChatFragment.class.getName());

            transaction.add(android.R.id.tabcontent,
            		currentFragment, tag);

        } else {

            transaction.attach(currentFragment);

        }
        
        handler.post(tabChangeTask);
        
        currentTab = tag;

	}
	
	FragmentTransaction transaction;
	
	/**
	 * When tab is not the same String object as the current tag, the task is stored in
	 * pendingTabTask and setCurrentTabByTag triggers onTabChanged. Otherwise the task runs at
	 * once; a null task is allowed in both cases.
	 */
	public void switchTab(String tab, Runnable task) {
		
		if(tab != tabHost.getCurrentTabTag()) {
			
			this.pendingTabTask = task;
			
			tabHost.setCurrentTabByTag(tab);
			
		}
		else {
			
			if(task != null)
				task.run();
			
		}
        
    }
	
	public Fragment getTabFragment(String tag) {
		
		return(getSupportFragmentManager().findFragmentByTag(tag));
		
	}
	
	/**
	 * Dispatches on the push's "t" extra and uses "body" as the text. Types other than "c" and "m"
	 * reload ads and offer a view button to the shuvs screen. "c" reloads shuvs and shows a
	 * close-only alert. "m" reloads shuvs and alerts unless that sender's conversation is open.
	 */
	public void onNotification(Intent intent) {
		
		if(!intent.getStringExtra("t").equals("c") 
				&& !intent.getStringExtra("t").equals("m")) {
			
			ShuvService.getInstance().loadAds();
			
			ShuvAlertDialog dialog = new ShuvAlertDialog(Container.this);
			dialog.setMessage(intent.getStringExtra("body"));
			dialog.setFirstButton(getString(R.string.close), null);
			dialog.setSecondButton(getString(R.string.view), new OpenShuvsListener(Container.this));
			
			dialog.show();
			
			// The alert ringtone plays here and in the "m" case, even when the "m" dialog is
			// suppressed; "c" is silent.
			alertRingtone.play();
			
		}
		else if(intent.getStringExtra("t").equals("c")) {
			
			ShuvService.getInstance().loadShuvs();
			
			ShuvAlertDialog dialog = new ShuvAlertDialog(Container.this);
			dialog.setMessage(intent.getStringExtra("body"));
			dialog.setSingleButton(getString(R.string.close), null);
			dialog.show();
			
		}
		else if(intent.getStringExtra("t").equals("m")) {
			
			ShuvService.getInstance().loadShuvs();
			
			MessagesFragment messagesFragment = (MessagesFragment) getTabFragment("Messages");
			
			boolean show = true;
			
			// No alert when the chat with this sender is already open.
			if(tabHost.getCurrentTabTag().equals("Messages")) {
				
				FragmentManager manager = messagesFragment.getChildFragmentManager();
				
				if(manager.getBackStackEntryCount() > 0) {
					
					// The open chat is the fragment tagged "child". Only a ConversationFragment
					// whose number matches the "u" extra, ignoring case, suppresses the dialog.
					ShuvBaseFragment child = (ShuvBaseFragment) manager.findFragmentByTag("child");
					
					if(child.getClass().equals(ConversationFragment.class)) {
						
						ConversationFragment chat = (ConversationFragment) child;
						
						if(chat.getPhoneNumber().equalsIgnoreCase(intent.getStringExtra("u")))
							show = false;
						
					}
					
				}
				
			}
			
			if(show) {
			
				ShuvAlertDialog dialog = 
						new ShuvAlertDialog(Container.this).setMessage(intent.getStringExtra("body"));
				
				// While ShuvService reports busy, the view button is left out and only close is
				// offered.
				if(!ShuvService.isBusy())
					dialog.setFirstButton(getString(R.string.close), null).setSecondButton(getString(R.string.view), new OpenMessagesListener(Container.this, intent));
				else
					dialog.setSingleButton(getString(R.string.close), null);
						
				dialog.show();
			
			}
			
			alertRingtone.play();
			
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		// Only stored here; onStart acts on it the next time it runs.
		this.pendingIntent = intent;
		
	}
	
	/**
	 * Status 0 means allowed and returns true. Any other status returns false: -1 shows a
	 * cannot-shuv-music notice, and other values show a subscribe prompt whose accept button runs
	 * ActionClickListener. With automatic set, no dialog appears and only the result is reported.
	 */
	public boolean checkSubscription(boolean automatic) {
		
		boolean returnValue = true;
		int status = ShuvService.getInstance().getSubscriptionStatus();
		
		if(status != 0) {
			
			if(status == -1) {
				
				if(!automatic)
				(new ShuvAlertDialog(Container.this))
					.setMessage(getString(com.torledex.shuv.R.string.cannot_shuv_music))
						.setSingleButton(getString(R.string.close), null).show();
				
			}
			else {
				
				if(!automatic)
				(new ShuvAlertDialog(Container.this))
					.setTitleText(getString(com.torledex.shuv.R.string.subscribe_to_shuv))
						.setMessage(String.format(getString(com.torledex.shuv.R.string.subscribe_prompt), ShuvService.getInstance().getPriceText()))
							.setFirstButton(getString(com.torledex.shuv.R.string.not_now), null)
								.setSecondButton(getString(com.torledex.shuv.R.string.sure),
										new ActionClickListener(Container.this)).show();
				
			}
			
			returnValue = false;
			
		}
		
		return returnValue;
		
	}
	
	/**
	 * Saved order data is re-verified first. Without it, and only while billing is bound,
	 * subscription support is queried with API version 3; a response of 0 (OK) starts
	 * PurchaseSubscriptionTask. Remote errors are rethrown unchecked.
	 */
	public void restorePurchase() {
		
		SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
		
		String user = preferences.getString("user", null);
		
		String orderId = preferences.getString(user + "_order_id", null);
		String purchaseToken = preferences.getString(user + "_purchase_token", null);
		 
		if(orderId != null && purchaseToken != null) {
			
			verifyPurchase(orderId, purchaseToken);
			
		}
		else {
		
			String packageName = getPackageName();
			
			if(billingService != null) {
				
				try {
			
					int response = billingService.isBillingSupported(3, packageName, "subs");
					
					if (response == 0)
						(new PurchaseSubscriptionTask(Container.this)).execute();
					
				} catch(Exception exc) {
				
					throw new RuntimeException(exc);
					
				}
				
			}
			
		}

		
	}
	
	/**
	 * Null until the billing binding connects, and null again after it drops.
	 */
	IInAppBillingService billingService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		billingService = IInAppBillingService.Stub.asInterface(service);		
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
		billingService = null;		
		
	}

	/**
	 * Views other than showButton and ignoreButton, closeButton included, fall through to closing
	 * the panel.
	 */
	@Override
	public void onClick(View v) {
		
		if(v == showButton)
			playShuvImage();
		else if(v == ignoreButton)
			sendIgnoreMessage();
		else
			onCloseClick();
		
	}

	private void onCloseClick() {
		
		hideShuvDialog();
		
	}

	/**
	 * Records a declined image as a read, non-message row in Messages. The sender comes from
	 * pendingSender and the receiver is the stored user. Time is in seconds; for example, 5,250 ms
	 * gives 5.
	 */
	private void sendIgnoreMessage() {
		
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		
		table.put("incoming", true);
		table.put("type", 1);
		table.put("data", pendingData);
		
		SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
		
		String user = preferences.getString("user", null);
		
		UserDatabase helper = UserDatabase.getInstance(Container.this);
		
		SQLiteDatabase database = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("Sender", pendingSender);
		values.put("Receiver", user);
		values.put("Body", ShuvService.toMessageBody(table));
		values.put("Time", Calendar.getInstance().getTimeInMillis() / 1000);
		values.put("Read", 1);
		values.put("NonMsg", 1);

		database.insert("Messages", "Id", values);

		helper.close();
		
		// Broadcasting DownloadedNewMessages makes this activity's own ServiceNoticeReceiver
		// refresh the badge and the Messages tab.
		Intent intent = new Intent("SHUV_SERV_NOT");
		intent.putExtra("Type", "DownloadedNewMessages");
		
		sendBroadcast(intent);
		
		hideShuvDialog();
		
	}

	/**
	 * Called from the show button and from an InitializeShuv notice; pendingData must already be
	 * set. It swaps the prompt for the loading image and leaves only the close button.
	 */
	final void playShuvImage() {
		
		placeholder.setVisibility(View.GONE);
		title.setVisibility(View.GONE);
		subtitle.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		
		// Strips the "Image: " prefix and takes the text before the first '|' as the image key;
		// for example, "Image: k1|x" gives "k1".
		String[] pieces = pendingData.replace("Image: ", "").split("\\|");
		
		image.showImageAsync(String.format("https://s3.amazonaws.com/images.example/%s.jpg", pieces[0]));

		showButton.setVisibility(View.GONE);
		ignoreButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		
		ShuvService.getInstance().clearIncomingTimeout();
		
	}

	/**
	 * Opens the panel in its prompt state, with show and ignore buttons and the text as subtitle;
	 * the image stays hidden until playShuvImage. imageDialogBack goes invisible while the panel
	 * is up, and hideShuvDialog makes it visible again.
	 */
	public void showIncomingImage(String data, String sender, String text) {
		
		pendingData = data;
		pendingSender = sender;
		
		placeholder.setVisibility(View.VISIBLE);
		image.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		subtitle.setText(text);
		closeButton.setVisibility(View.GONE);
		showButton.setVisibility(View.VISIBLE);
		ignoreButton.setVisibility(View.VISIBLE);
		imageDialog.setVisibility(View.VISIBLE);
		imageDialogBack.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Closes the panel, drops the pending image data and has ShuvService reset its call state.
	 * Used by close, ignore and the CancelShuv notice.
	 */
	public void hideShuvDialog() {
		
		imageDialog.setVisibility(View.GONE);
		imageDialogBack.setVisibility(View.VISIBLE);
		
		pendingData = null;
		pendingSender = null;
		
		ShuvService.getInstance().resetCall();
		
	}

	public void showAlert(String message) {
		
		(new ShuvAlertDialog(Container.this)).setMessage(message)
                .setSingleButton(getString(R.string.close), null)
                .show();
		
	}
	
}
