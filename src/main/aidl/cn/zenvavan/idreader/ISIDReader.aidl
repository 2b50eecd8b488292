package cn.zenvavan.idreader;

import android.nfc.Tag;
import cn.zenvavan.idreader.IReadCallback;

/**
 * The reader service's binder: reads the ID card on an NFC tag.
 */
interface ISIDReader {
	void startRead(in Tag tag, IReadCallback callback);
	void endRead();
}
