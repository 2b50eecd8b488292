/*
 * Runs the whole read flow once and prints each callback, and supplies the package-private helpers
 * that IDCardManagerTest reuses. joinReaderService must run before init so the bind finds a
 * binder. nfcActivity gives the Activity that startRead needs. presentTag feeds one tag and drains
 * the main looper, and idleUntil polls for answers posted from the background connect check.
 */
package cn.zenvavan.sdk.idcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import cn.zenvavan.idreader.IDCard;
import cn.zenvavan.idreader.IDReaderService;

/**
 * The library's example: an app reads two tags through IDCardManager. Robolectric plays Android
 * and the NFC hardware, and stubs/ holds a stand-in for the reader service app.
 * Run it with: mvn -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample implements IDCardManager.OnInitListener, IDCardManager.ReadCallback{

	/**
	 * The refused-bind test marks this action unbindable, so its expected failure holds only if
	 * IDCardManager binds this action.
	 */
	static final Intent SERVICE_INTENT = new Intent("action.zenvavan.idreaderservice").setPackage("cn.zenvavan.idreader");
	/**
	 * Either init answer sets this, so the wait after init ends on success and on failure alike.
	 */
	private boolean initAnswered = false;

	/**
	 * Android's part: a bind of the reader service's Intent answers with the stand-in's binder.
	 */
	static IBinder joinReaderService(){
		// Creates the service through its lifecycle; the binder from its onBind is what every
		// later bind of the Intent returns.
		IBinder binder = Robolectric.setupService(IDReaderService.class).onBind(SERVICE_INTENT);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(SERVICE_INTENT,
				new ComponentName("cn.zenvavan.idreader", IDReaderService.class.getName()), binder);
		return binder;
	}

	/**
	 * The hardware's part: NFC is on, and an Activity holds reader mode.
	 */
	static Activity nfcActivity(){
		// Both the shadow's hardware flag and the package feature are set, so NFC reads as present
		// on this device.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Presents a tag with id 12 34 AB and one technology, then runs what it posted.
	 */
	static void presentTag(Activity activity, int tech){
		// The single empty Bundle pairs with the single technology, and the last argument is the
		// service handle.
		Tag nfcTag = Tag.createMockTag(new byte[]{0x12, 0x34, (byte)0xAB}, new int[]{tech}, new Bundle[]{new Bundle()}, 0);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(nfcTag);
		// Draining the looper here delivers the callbacks before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The connect check runs on a background thread and posts to the main looper.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException{
		// At most 500 passes of 10 ms each, about 5 s in all. On timeout it returns without
		// failing and leaves that to later asserts.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readCards() throws InterruptedException{
		joinReaderService();
		Activity activity = nfcActivity();
		IDCardManager manager = new IDCardManager();
		manager.init(activity.getApplicationContext(), this);
		idleUntil(() -> initAnswered);
		manager.startRead(activity, 0, this);
		System.out.println("NfcB tag:");
		presentTag(activity, TagTechnology.NFC_B);
		System.out.println("NfcA tag:");
		presentTag(activity, TagTechnology.NFC_A);
		// Leaves reader mode before unbinding the service.
		manager.endRead();
		manager.destory();
	}

	public void onInitOk(){
		initAnswered = true;
		System.out.println("onInitOk");
	}

	public void onError(String err){
		initAnswered = true;
		System.out.println("onError: " + err);
	}

	public void onSuccess(IDCard idCard){
		System.out.println("onSuccess: UUID " + idCard.UUID);
	}

	public void onReading(){
		System.out.println("onReading");
	}
}
