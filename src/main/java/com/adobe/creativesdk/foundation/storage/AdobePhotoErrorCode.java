/*
 * Enumerates the distinct failure kinds that photo storage operations can report, each as a
 * separate constant.
 */
package com.adobe.creativesdk.foundation.storage;

public enum AdobePhotoErrorCode {
    ADOBE_PHOTO_ERROR_UNEXPECTED_RESPONSE,
    ADOBE_PHOTO_ERROR_CONFLICTING_CHANGES,
    ADOBE_PHOTO_ERROR_FILE_READ_FAILURE,
    ADOBE_PHOTO_ERROR_FILE_WRITE_FAILURE,
    ADOBE_PHOTO_ERROR_EXCEEDED_QUOTA,
    ADOBE_PHOTO_ERROR_MISSING_JSON_DATA,
    ADOBE_PHOTO_ERROR_UNSUPPORTED_MEDIA
}
