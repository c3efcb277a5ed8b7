/*
 * Holds one string key that identifies a page, with key-based comparison, copying, and
 * Externalizable serialization of that key.
 */
package com.adobe.creativesdk.foundation.storage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AdobePhotoPage implements Externalizable
{
    private String _key = null;

    /**
     * Externalizable needs a public no-argument constructor so that deserialization can
     * instantiate the object before calling readExternal.
     */
    public AdobePhotoPage()
    {
    }

    public AdobePhotoPage(String key)
    {
        _key = key;
    }

    public boolean isEqualToPage(AdobePhotoPage other) {
        // Compares keys only: other and its key must be non-null, and a null key on this page
        // yields false.
        return other.getKey().equals(_key);
    }

    String getKey()
    {
        return _key;
    }

    void setKey(String key) {
        _key = key;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        _key = (String) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(_key);
    }

    public AdobePhotoPage getCopy() {
        return new AdobePhotoPage(_key);
    }
}
