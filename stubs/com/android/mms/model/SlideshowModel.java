// Stand-in for the Android Messaging app's slideshow model (com.android.mms.model), which no
// registry serves: the slides of a multimedia message, built from the parts of its PDU body.
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.util.ArrayList;

public class SlideshowModel extends ArrayList<SlideModel> {

	public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
		GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
		if (!(pdu instanceof MultimediaMessagePdu)) {
			throw new MmsException("Unsupported PDU type: " + pdu.getClass().getName());
		}
		return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
	}

	/**
	 * The parts are taken in order: a slide holds at most one text and one image, and a second of
	 * either starts the next slide. Other kinds of parts are left out.
	 */
	public static SlideshowModel createFromPduBody(Context context, PduBody body) throws MmsException {
		SlideshowModel slideshow = new SlideshowModel();
		if (body == null) {
			return slideshow;
		}
		SlideModel slide = new SlideModel();
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			String type = part.getContentType() == null ? "" : new String(part.getContentType()).toLowerCase();
			if (type.startsWith("text/plain") || type.equals(MediaModel.DRM_TYPE)) {
				if (slide.hasText()) {
					slideshow.add(slide);
					slide = new SlideModel();
				}
				slide.setText(new TextModel(context, type, part));
			} else if (type.startsWith("image/")) {
				if (slide.hasImage()) {
					slideshow.add(slide);
					slide = new SlideModel();
				}
				slide.setImage(new ImageModel(type, part.getDataUri()));
			}
		}
		if (slide.hasText() || slide.hasImage()) {
			slideshow.add(slide);
		}
		return slideshow;
	}
}
