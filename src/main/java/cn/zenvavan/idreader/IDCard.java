/*
 * Holds the data read from one identity card and moves it across process boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in one fixed order, one
 * read for each write. CREATOR is the entry point the framework calls to rebuild a card, and it
 * hands the parcel to that constructor. A new card starts with a zero-filled 1024-byte avatar and
 * a zero-filled 2048-byte Fingerprint, resCode 0, and every other field null.
 */
package cn.zenvavan.idreader;

import android.os.Parcel;
import android.os.Parcelable;

public class IDCard implements Parcelable{
	public String address = null;
	public String authority = null;
	/**
	 * Starts as 1024 zero bytes, so a card that was never filled still writes a length of 1024
	 * rather than 0.
	 */
	public byte[] avatar = new byte[1024];
	public String birth = null;
	public String birthPrim = null;
	public String cardNo = null;
	public String dn = null;
	public String ethnicity = null;
	/**
	 * Starts as 2048 zero bytes, so it is written with a length of 2048 even when no fingerprint
	 * was set.
	 */
	public byte[] Fingerprint = new byte[2048];
	public String name = null;
	public String nfcSignature = null;
	/**
	 * Unlike avatar and Fingerprint this starts null, and it is still null after unparcelling when
	 * its written length was 0.
	 */
	public byte[] originalBytes = null;
	public String originalString = null;
	public String period= null;
	public String periodEnd = null;
	public String periodPrim = null;
	public String periodStart = null;
	public int resCode = 0;
	public String sex = null;
	public String timeTag = null;
	public String UUID = null;

	public IDCard(){
	}

	/**
	 * {@inheritDoc}
	 */
	public int describeContents(){
		// Every field is a string, byte array or int, none of them a file descriptor, so no
		// content flags are reported.
		return 0;
	}
	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags){
		// A null parcel is ignored, so nothing is written and no exception is raised.
		if(dest == null)return;
		// Write order must match the Parcel constructor read for read. Each byte array is preceded
		// by an int holding its length; a null or empty one writes a length of 0 and no bytes.
		dest.writeString(this.address);
		dest.writeString(this.authority);
		if(this.avatar != null && this.avatar.length > 0){
			dest.writeInt(this.avatar.length);
			dest.writeByteArray(this.avatar);
		}else{
			dest.writeInt(0);
		}
		dest.writeString(this.birth);
		dest.writeString(this.birthPrim);
		dest.writeString(this.cardNo);
		dest.writeString(this.dn);
		dest.writeString(this.ethnicity);
		if(this.Fingerprint != null && this.Fingerprint.length>0){
			dest.writeInt(this.Fingerprint.length);
			dest.writeByteArray(this.Fingerprint);
		}else{
			dest.writeInt(0);
		}
		dest.writeString(this.name);
		dest.writeString(this.nfcSignature);

		if(this.originalBytes != null && this.originalBytes.length>0){
			dest.writeInt(this.originalBytes.length);
			dest.writeByteArray(this.originalBytes);
		}else{
			dest.writeInt(0);
		}

		dest.writeString(this.originalString);
		dest.writeString(this.period);
		dest.writeString(this.periodEnd);
		dest.writeString(this.periodPrim);
		dest.writeString(this.periodStart);
		// The one int among the strings; the constructor reads it at the same position, between
		// periodStart and sex.
		dest.writeInt(this.resCode);
		dest.writeString(this.sex);
		dest.writeString(this.timeTag);
		dest.writeString(this.UUID);
		
	}
	
	/**
	 * createFromParcel passes the parcel to the package-private constructor, and newArray only
	 * allocates an array of nulls.
	 */
	public static final Creator<IDCard> CREATOR = new Creator<IDCard>(){
		public IDCard createFromParcel(Parcel in) {
			return new IDCard(in);
		}
		public IDCard[] newArray(int size) {
			return new IDCard[size];
		}
	};
	
	IDCard(Parcel in){
		this.address = in.readString();
		this.authority = in.readString();
		
		// This is the length prefix from writeToParcel. A positive value sizes the buffer that
		// readByteArray fills, so a written 1024 gives a new byte[1024].
		int len = in.readInt();
		if(len > 0){
			this.avatar = new byte[len];
			in.readByteArray(this.avatar);
		}else{
			// A length of 0 gives back the 1024-byte zero default, not null, so a null or empty
			// avatar comes back as 1024 zero bytes.
			this.avatar = new byte[1024];
		}
		
		this.birth = in.readString();
		this.birthPrim = in.readString();
		this.cardNo = in.readString();
		this.dn = in.readString();
		this.ethnicity = in.readString();
		
		len = in.readInt();
		if(len > 0){
			this.Fingerprint = new byte[len];
			in.readByteArray(this.Fingerprint);
		}else{
			// In the same way, a length of 0 gives back the 2048-byte zero default.
			this.Fingerprint = new byte[2048];
		}
		
		this.name = in.readString();
		this.nfcSignature = in.readString();
		
		// There is no else branch here, so on a length of 0 originalBytes keeps its null default.
		len = in.readInt();
		if(len > 0){
			this.originalBytes = new byte[len];
			in.readByteArray(this.originalBytes);
		}
		
		this.originalString = in.readString();
		this.period = in.readString();
		this.periodEnd = in.readString();
		this.periodPrim = in.readString();
		this.periodStart = in.readString();
		this.resCode = in.readInt();
		this.sex = in.readString();
		this.timeTag = in.readString();
		this.UUID = in.readString();
	}
}
