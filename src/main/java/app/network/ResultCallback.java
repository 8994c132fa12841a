package app.network;

/**
 * Result of an asynchronous step such as payload encryption: the payload on success, the
 * exception otherwise. Implementers override onError or onFailure; onFailure reaches onError.
 */
public interface ResultCallback {
    void onSuccess(String payload);

    default void onError(Exception e) {
    }

    default void onFailure(Exception e) {
        onError(e);
    }
}
