// Stand-in for the sign-in SDK's token listener (the SDK itself is not available here).
package ru.ok.android.sdk;

/**
 * Outcome of a sign-in or token refresh; exactly one method is called, on the main thread.
 */
public interface OkTokenRequestListener {

    /**
     * The sign-in succeeded; accessToken is the token now held.
     */
    void onSuccess(String accessToken);

    /**
     * The sign-in failed: no network, or the service refused the stored sign-in.
     */
    void onError();

    /**
     * The user closed the sign-in without finishing it.
     */
    void onCancel();
}
