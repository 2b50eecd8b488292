/*
 * Binds to a separate ID-reader service, runs the device's NFC reader mode, and passes each card
 * tag to that service, then sends the results to the caller on the main thread. init starts the
 * binding, and retries on a growing delay when bindService refuses. Once the service connects, a
 * background thread keeps trying to take up its binder for as long as five minutes. The shared
 * state field and the mISIDReader proxy decide whether startRead, endRead and the tag callback may
 * reach the service. All listener and callback calls go through mHandler, so they run on the main
 * looper. The expected order is init, then startRead and endRead any number of times, then
 * destory.
 */
package cn.zenvavan.sdk.idcard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.idreader.IDCard;
import cn.zenvavan.idreader.IReadCallback;
import cn.zenvavan.idreader.ISIDReader;

public class IDCardManager implements Handler.Callback{

	private static final String tag = "IDCardManager";
	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTTING = 1;
	static final int STATE_CONNECTED = 2;
	/**
	 * Writes happen under this object's lock, while the retry runnable and the connect thread read
	 * it without the lock; volatile makes those reads see the latest value.
	 */
	private volatile int state = STATE_DISCONNECTED;
	private ISIDReader mISIDReader = null;
	private OnInitListener mOnInitListener ;
	private static final String ERR_CONNECT_SERVICE_FAILD = "连接读取身份证服务失败，请重启设备后重试，如果还不行则请联系技术支持！";
	private Handler mHandler = null;
	private static final String ERR_NEED_INIT = "need invoke init method first!";
	private Context mContext;
	private static final int MAX_RETRY_COUNT = 5;
	
	public IDCardManager(){
		// Binds the handler to the main looper, so listeners run on the main thread even when
		// results come in on binder threads.
		mHandler = new Handler(Looper.getMainLooper(),this);
	}//end constructor
	
	/**
	 * init this IDCardManager!
	 * should invoke this method on new IDCardManager!
	 * @param context Context pls use getApplicationContext()!
	 * @param listener 
	 */
	public void init(Context context,OnInitListener listener){
		// A live binder means an earlier init already connected, and in that case the new context
		// and listener are not stored.
		if(mISIDReader != null && mISIDReader.asBinder().pingBinder()){
			Log.d(tag, "IDReader had init.");
			return;
		}//end if
		
		this.mContext = context;
		this.mOnInitListener = listener;
		Intent it = new Intent("action.zenvavan.idreaderservice");
		// On Android 5.1 and later the intent is pinned to one package; older versions bind by the
		// action alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			// 获取serviceIntent的时候指定包名
			it.setPackage("cn.zenvavan.idreader");
		}

		boolean willBind = context.bindService(it, mConnection, Context.BIND_AUTO_CREATE);
		// A true result only means the bind has started. The connection itself comes later through
		// mConnection.onServiceConnected.
		if(willBind){
			synchronized(this){
				state = STATE_CONNECTTING;
			}
		}else{
			retryConnectService();
		}
	}//end method

	private Runnable retryRunnable = new Runnable(){
		@Override
		public void run() {
			// The rebind runs only while still disconnected, so a retry that fires after a
			// connection has begun or finished does nothing.
			if(state == STATE_DISCONNECTED){
				init(mContext,mOnInitListener);
			}
		}
	};
	private int retryCount = 0;
	/**
	 * 重试连接服务
	 */
	private void retryConnectService(){
		if(retryCount < MAX_RETRY_COUNT){
			retryCount++;
			// The delay grows with each attempt: 30 s for the first retry, 60 s for the second,
			// and so on up to 150 s for the fifth.
			mHandler.postDelayed(retryRunnable, 30*1000*retryCount);
		}else{
			// Once five retries have been used, the failure goes to the init listener.
			sendInitErr(ERR_CONNECT_SERVICE_FAILD);
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(tag,"onServiceDisconnected:"+name);
			// Clearing the proxy makes later tag reads report the need-init error until a
			// connection is made again.
			innerDestroy();
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Log.d(tag,"onServiceConnected:"+service.getInterfaceDescriptor());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// 在后台线程中连接服务
			checkServiceConnectInOldMode(service);
		}
	};
	
	/**
	 * 在后台线程中反复尝试连接服务，超时仍未连接则回调初始化错误
	 * @param service
	 */
	private void checkServiceConnectInOldMode(final IBinder service){
		new Thread(){
			@Override
			public void run() {
				// Tries about once a second for five minutes, and stops early once the proxy
				// answers a ping.
				long endtime = System.currentTimeMillis()+1000*60*5;//最长等5分钟
				while(System.currentTimeMillis() < endtime){
					connectedWeiposService(service);
					if (mISIDReader != null && mISIDReader.asBinder().pingBinder()) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// If the deadline passes without a connection, the init listener gets the
				// connect-failure message.
				if (state != STATE_CONNECTED) {
					sendInitErr(ERR_CONNECT_SERVICE_FAILD);
				}
			}
		}.start();
	}
	
	void sendInitErr(String err){
		// Init errors go to the init listener, while sendErr sends its errors to the read
		// callback.
		mHandler.sendMessage(mHandler.obtainMessage(HANDER_INIT_ERR, err));
	}
	
	/**
	 * Marked synchronized so that connect attempts do not overlap. The early return means a
	 * connection that is already up is not linked twice.
	 */
	private synchronized void connectedWeiposService(IBinder service){
		Log.d(tag, "connectedWeiposService:"+state);
		if(state == STATE_CONNECTED)return;
		try {
			//register this IBinder
			service.linkToDeath(mDeathRecipient, 0);
			mISIDReader = ISIDReader.Stub.asInterface(service);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure to link or convert the binder is sent to the read callback's error path,
			// not to the init listener.
			sendErr(e.getMessage());
			return;
		}
		synchronized(this){
			if(mISIDReader != null){
				state = STATE_CONNECTED;
			}else{
				state = STATE_DISCONNECTED;
			}
		}
		mHandler.sendEmptyMessage(HANDER_INIT_OK);
	}
	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.e(tag,"binderDied!restart bind Service!");	
			innerDestroy();
			// innerDestroy has just cleared the proxy, so init does not return early and starts a
			// new bind with the stored context and listener.
			init(mContext,mOnInitListener);
		}
	};
	
	private void innerDestroy(){
		// The listener outlives a lost connection, so that a reconnect reports to it again.
		mISIDReader = null;
		synchronized(this){
			state = STATE_DISCONNECTED;
		}
	}
	
	public boolean handleMessage(Message msg){
		// Nothing is delivered, read results included, unless an init listener is set. destory
		// clears the listener.
		if(mOnInitListener != null){
			switch (msg.what) {
			case HANDER_INIT_ERR:
				mOnInitListener.onError((String)msg.obj);
				break;
			case HANDER_INIT_OK:
				mOnInitListener.onInitOk();
				break;
			case HANDER_HAD_CARD_ERROR:
				if(callback!=null){
					callback.onError((String)msg.obj);
				}
				break;
			case HANDER_HAD_CARD_SUCCESS:
				if(callback!=null){
					callback.onSuccess((IDCard)msg.obj);
				}
				break;
			case HANDER_HAD_CARD_READING:
				if(callback!=null){
					callback.onReading();
				}
				break;
			default:
				break;
			}//end switch
		}//end if
		// Returning false lets the Handler's own handleMessage run as well, which does nothing on
		// a plain Handler.
		return false;
	}
	
	/**
	 * Reader mode accepts NFC-A and NFC-B tags and skips the NDEF check, so each tag is passed on
	 * as it is found.
	 */
	private static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A
			| NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
	
	//local field
	private ReadCallback callback;
	private Activity activity;
	
	private NfcAdapter.ReaderCallback nfcCallBack = new NfcAdapter.ReaderCallback() {
		@Override
		public void onTagDiscovered(Tag nfcTag) {
			Log.d(tag, "onTagDiscovered");
			if(mISIDReader != null && mISIDReader.asBinder().pingBinder()){
				try {
					// The service reports the read back through mReadCallbackImp on binder
					// threads, and that callback forwards each result through mHandler.
					mISIDReader.startRead(nfcTag, mReadCallbackImp);
				} catch (RemoteException e) {
					e.printStackTrace();
					sendErr(e.getMessage());
				}
			}else{
				// Reading before init has connected reports an error through the callback.
				sendErr(ERR_NEED_INIT);
			}
		}
	};
	
	/**
	 * start read IDCard info!
	 * @param activity Activity type
	 * @param delaytime read delay ,unit:ms
	 * @param callback ReadCallback type!
	 */
	public void startRead(Activity activity, int delaytime, ReadCallback callback){
		this.callback = callback;
		this.activity = activity;
		Bundle bundle = null;
		// The delay is set only when it is positive; otherwise a null bundle leaves the platform's
		// presence-check delay in place.
		if(delaytime > 0){
			bundle = new Bundle();
			bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, delaytime);
		}
		NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity, nfcCallBack, READER_FLAGS, bundle);
	}//end method startRead
	
    //message type const variable!
    private final static int HANDER_HAD_CARD_ERROR = 2;
    private final static int HANDER_HAD_CARD_SUCCESS = 3;
    private final static int HANDER_HAD_CARD_READING = 4;
    private void sendErr(String err){
    	Message msg = mHandler.obtainMessage(HANDER_HAD_CARD_ERROR);
    	msg.obj = err;
    	mHandler.sendMessage(msg);
    }
    private void sendSuccuess(IDCard card){
    	Message msg = mHandler.obtainMessage(HANDER_HAD_CARD_SUCCESS);
    	msg.obj = card;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * end current NFCReader mode
     */
    public void endRead(){
    	if(mISIDReader != null && mISIDReader.asBinder().pingBinder()){
		    try {
				mISIDReader.endRead();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
		// Uses the activity stored by startRead, so endRead has to come after startRead.
		NfcAdapter.getDefaultAdapter(activity).disableReaderMode(activity);
		activity = null;
		callback = null;
    }
    
    /**
     * destory this IDCardManage!
     */
    public void destory(){
		innerDestroy();
		mOnInitListener = null;
		// Cancels any queued retry so that it cannot bind again after teardown.
		mHandler.removeCallbacks(retryRunnable);
    	// mContext is set only in init, so init must have run before destory is called.
    	mContext.unbindService(mConnection);
    }
    
    /**
     * 
     * OnInitListener for Init IDCardManage!
     *
     */
    public static interface OnInitListener{
		public void onInitOk();
		public void onError(String err);
    }
    
    public static interface ReadCallback{
		public void onSuccess(IDCard idCard);
		public void onError(String err);
		public void onReading();
	}
    
    private final static int HANDER_INIT_OK = 1;
    private final static int HANDER_INIT_ERR = 0;
    
    private ReadCallbackImp mReadCallbackImp = new ReadCallbackImp();
    /**
     * Calls from the service arrive on binder threads, and each method here hands its result to
     * mHandler instead of calling the user's callback directly.
     */
    class ReadCallbackImp extends IReadCallback.Stub{

		@Override
		public void onSuccess(IDCard idCard) throws RemoteException {
			sendSuccuess(idCard);
		}

		@Override
		public void onError(String err) throws RemoteException {
			sendErr(err);
		}

		@Override
		public void onReading() throws RemoteException {
			mHandler.sendEmptyMessage(HANDER_HAD_CARD_READING);
		}
    	
    }
    
}//end class
