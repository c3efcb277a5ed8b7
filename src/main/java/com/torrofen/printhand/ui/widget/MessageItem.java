/*
 * Carries one printed conversation entry between components by parceling it. The fields are
 * written and read back in the same fixed order. The attachment list is preceded by a flag byte,
 * so a missing list comes back as null and an empty one as an empty list.
 */
package com.torrofen.printhand.ui.widget;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a printed conversation. Type 0 is the conversation's header (name and address
 * only); type 1 is a message or draft with its date, subject, text and attached media.
 */
public class MessageItem implements Parcelable {

	public int type;
	public String name;
	public String address;
	public String date;
	public String subject;
	public String body;
	public List<Uri> attachments;

	public MessageItem(int type, String name, String address, String date, String subject, String body, List<Uri> attachments) {
		this.type = type;
		this.name = name;
		this.address = address;
		this.date = date;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	private MessageItem(Parcel in) {
		type = in.readInt();
		name = in.readString();
		address = in.readString();
		date = in.readString();
		subject = in.readString();
		body = in.readString();
		// A flag of 0 means the list was null when written, so attachments stays null here.
		if (in.readByte() != 0) {
			attachments = new ArrayList<Uri>();
			in.readTypedList(attachments, Uri.CREATOR);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(date);
		dest.writeString(subject);
		dest.writeString(body);
		// This flag and the field order above must match the Parcel constructor exactly, or every
		// later read is shifted.
		dest.writeByte((byte) (attachments != null ? 1 : 0));
		if (attachments != null) {
			dest.writeTypedList(attachments);
		}
	}

	public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
		public MessageItem createFromParcel(Parcel in) {
			return new MessageItem(in);
		}

		public MessageItem[] newArray(int size) {
			return new MessageItem[size];
		}
	};
}
