package cn.zenvavan.idreader;

import cn.zenvavan.idreader.IDCard;

/**
 * What the reader service calls back during one read.
 */
interface IReadCallback {
	void onSuccess(in IDCard idCard);
	void onError(String err);
	void onReading();
}
