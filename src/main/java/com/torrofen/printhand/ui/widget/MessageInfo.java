package com.torrofen.printhand.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS/MMS conversation as the messages list shows it: who it is with, how many messages it
 * holds, its latest text and date, and whether all of it has been read. The preview loads the
 * conversation's messages by its thread id.
 */
public class MessageInfo implements Parcelable {

	public long threadId;
	/**
	 * The contact's name, or the address when no contact has it.
	 */
	public String name;
	public String address;
	/**
	 * The sender line of the list row.
	 */
	public String from;
	public int count;
	public String subject;
	public String date;
	public boolean read;

	public MessageInfo(long threadId, String name, String address, int count, String subject, String date, boolean read) {
		this.threadId = threadId;
		this.name = name;
		this.address = address;
		this.from = name;
		this.count = count;
		this.subject = subject;
		this.date = date;
		this.read = read;
	}

	private MessageInfo(Parcel in) {
		threadId = in.readLong();
		name = in.readString();
		address = in.readString();
		from = in.readString();
		count = in.readInt();
		subject = in.readString();
		date = in.readString();
		read = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(threadId);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(from);
		dest.writeInt(count);
		dest.writeString(subject);
		dest.writeString(date);
		dest.writeByte((byte) (read ? 1 : 0));
	}

	public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
		public MessageInfo createFromParcel(Parcel in) {
			return new MessageInfo(in);
		}

		public MessageInfo[] newArray(int size) {
			return new MessageInfo[size];
		}
	};
}
