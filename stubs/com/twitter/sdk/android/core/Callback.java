// Stand-in for the Twitter kit Callback: success with a Result, or failure with a TwitterException.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
