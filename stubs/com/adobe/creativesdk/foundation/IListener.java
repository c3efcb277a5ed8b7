// Stand-in for the Adobe Creative SDK, which no registry serves: callback that receives an operation's result.
package com.adobe.creativesdk.foundation;

public interface IListener<T> {

    void onCompletion(T result);
}
