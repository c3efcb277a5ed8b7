// Stand-in for the Adobe Creative SDK, which no registry serves: callback that receives an operation's error.
package com.adobe.creativesdk.foundation;

public interface ICallback<E> {

    void onError(E error);
}
