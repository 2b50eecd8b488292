/*
 * Drives IDCardManager through init, startRead, endRead and destory on Robolectric's Android, and
 * records every callback as a string in events so each test can assert their exact order. Tests
 * that need the service call joinReaderService first, so the bind resolves to IDReaderService's
 * binder; the refused-bind test instead marks the action unbindable. Tags come from presentTag,
 * which runs whatever the read posts to the main looper. idleUntil waits out the connect check
 * that runs off the main thread.
 */
package cn.zenvavan.sdk.idcard;

import static cn.zenvavan.sdk.idcard.ReadCardExample.idleUntil;
import static cn.zenvavan.sdk.idcard.ReadCardExample.presentTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import cn.zenvavan.idreader.IDCard;

/**
 * IDCardManager joined to the reader service stand-in as ReadCardExample joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardManagerTest implements IDCardManager.OnInitListener, IDCardManager.ReadCallback{

	/**
	 * Both listener roles share this list, so init answers and read answers land in one ordered
	 * list.
	 */
	private final List<String> events = new ArrayList<>();
	private final IDCardManager manager = new IDCardManager();
	private ShadowApplication shadowApp;
	private Activity activity;

	@Before
	public void setUp(){
		shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		activity = ReadCardExample.nfcActivity();
	}

	/**
	 * Returns once onInitOk has arrived or after idleUntil's cap of about 5 s; a later assertion
	 * catches the cap case.
	 */
	private void initConnected() throws InterruptedException{
		manager.init(RuntimeEnvironment.getApplication(), this);
		idleUntil(() -> events.contains("initOk"));
	}

	@Test
	public void initConnectsOnce() throws InterruptedException{
		ReadCardExample.joinReaderService();
		initConnected();
		// A second init while connected must neither bind again nor report onInitOk again, as the
		// two asserts check.
		manager.init(RuntimeEnvironment.getApplication(), this);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("initOk"), events);
		assertEquals(1, shadowApp.getBoundServiceConnections().size());
	}

	@Test
	public void initRetriesRefusedBindThenFails(){
		shadowApp.declareActionUnbindable(ReadCardExample.SERVICE_INTENT.getAction());
		manager.init(RuntimeEnvironment.getApplication(), this);
		// Retries after 30, 60, 90, 120 and 150 s: 450 s in all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(449));
		assertTrue(events.isEmpty());
		// This last second reaches the 450 s total, so the manager's failure message arrives only
		// now and only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("error:连接读取身份证服务失败，请重启设备后重试，如果还不行则请联系技术支持！"), events);
	}

	@Test
	public void readReportsCardOrError() throws InterruptedException{
		ReadCardExample.joinReaderService();
		initConnected();
		manager.startRead(activity, 0, this);
		// One startRead serves both tags. Each read reports reading first, and the NfcB tag's id
		// 12 34 AB comes back as UUID 1234AB.
		presentTag(activity, TagTechnology.NFC_B);
		presentTag(activity, TagTechnology.NFC_A);
		assertEquals(Arrays.asList("initOk", "reading", "card:1234AB", "reading", "error:not an ID card: the tag has no NfcB"), events);
	}

	@Test
	public void readWhileDisconnectedReportsError() throws InterruptedException{
		ReadCardExample.joinReaderService();
		initConnected();
		shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName("cn.zenvavan.idreader", "IDReaderService"));
		// No reading is reported here: the manager answers with its own error and never reaches
		// the service.
		manager.startRead(activity, 0, this);
		presentTag(activity, TagTechnology.NFC_B);
		assertEquals(Arrays.asList("initOk", "error:need invoke init method first!"), events);
	}

	@Test
	public void readDelayReachesReaderMode(){
		// There is no init here, yet reader mode is still set and carries the 250 ms delay as an
		// extra.
		manager.startRead(activity, 250, this);
		assertEquals(250, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));
	}

	@Test
	public void endReadLeavesReaderMode() throws InterruptedException{
		ReadCardExample.joinReaderService();
		initConnected();
		manager.startRead(activity, 0, this);
		assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
		manager.endRead();
		assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
	}

	@Test
	public void destoryUnbinds() throws InterruptedException{
		ReadCardExample.joinReaderService();
		initConnected();
		manager.destory();
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
	}

	@Test
	public void readAfterServiceRestart() throws InterruptedException{
		IBinder binder = ReadCardExample.joinReaderService();
		initConnected();
		ServiceConnection connection = shadowApp.getBoundServiceConnections().get(0);
		ComponentName name = new ComponentName("cn.zenvavan.idreader", "IDReaderService");
		// Calling the connection by hand plays out a service restart. Reconnecting reports
		// onInitOk a second time, which idleUntil waits for.
		connection.onServiceDisconnected(name);
		connection.onServiceConnected(name, binder);
		idleUntil(() -> events.size() == 2);
		manager.startRead(activity, 0, this);
		presentTag(activity, TagTechnology.NFC_B);
		assertEquals(Arrays.asList("initOk", "initOk", "reading", "card:1234AB"), events);
	}

	public void onInitOk(){
		events.add("initOk");
	}

	public void onError(String err){
		events.add("error:" + err);
	}

	public void onSuccess(IDCard idCard){
		events.add("card:" + idCard.UUID);
	}

	public void onReading(){
		events.add("reading");
	}
}
