/*
 * Its binder reports reading, then, for a tag listing NfcB, an IDCard whose UUID is the tag id in
 * uppercase hex; any other tag gets an error.
 */
package cn.zenvavan.idreader;

import android.app.Service;
import android.content.Intent;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * A plain stand-in for the ID reader service app (cn.zenvavan.idreader), which these machines
 * lack. It can't read the chip: an NfcB tag gives an IDCard holding only the tag's id as UUID.
 */
public class IDReaderService extends Service{

	private static final String tag = "IDReaderService";

	private final ISIDReader.Stub mBinder = new ISIDReader.Stub(){
		@Override
		public void startRead(Tag nfcTag, IReadCallback callback) throws RemoteException {
			callback.onReading();
			for(String tech : nfcTag.getTechList()){
				// An ID card is ISO 14443 type B.
				if(tech.equals("android.nfc.tech.NfcB")){
					IDCard card = new IDCard();
					StringBuilder hex = new StringBuilder();
					for(byte b : nfcTag.getId()){
						hex.append(String.format("%02X", b));
					}
					card.UUID = hex.toString();
					callback.onSuccess(card);
					return;
				}
			}
			callback.onError("not an ID card: the tag has no NfcB");
		}

		@Override
		public void endRead() throws RemoteException {
			Log.d(tag, "endRead");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
