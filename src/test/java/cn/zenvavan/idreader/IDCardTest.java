/*
 * Writes an IDCard with a null Fingerprint and an unset originalBytes into a Parcel, reads it back
 * through CREATOR, and checks that every field survives the trip.
 */
package cn.zenvavan.idreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardTest{

	@Test
	public void parcelRoundTripWithNullArrays(){
		IDCard card = new IDCard();
		card.name = "name";
		card.period = "period";
		card.periodStart = "20200101";
		card.resCode = 144;
		card.UUID = "1234AB";
		card.avatar = new byte[]{1, 2, 3};
		card.Fingerprint = null;
		Parcel parcel = Parcel.obtain();
		card.writeToParcel(parcel, 0);
		// Writing leaves the position at the end of the data, so reading from there would find
		// nothing.
		parcel.setDataPosition(0);
		IDCard read = IDCard.CREATOR.createFromParcel(parcel);
		assertEquals("name", read.name);
		assertEquals("period", read.period);
		assertEquals("20200101", read.periodStart);
		assertEquals(144, read.resCode);
		assertEquals("1234AB", read.UUID);
		assertArrayEquals(new byte[]{1, 2, 3}, read.avatar);
		// A null Fingerprint does not come back as null: the read side is expected to give 2048
		// zero bytes.
		assertArrayEquals(new byte[2048], read.Fingerprint);
		assertNull(read.originalBytes);
	}
}
