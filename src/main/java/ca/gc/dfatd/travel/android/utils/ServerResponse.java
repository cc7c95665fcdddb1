package ca.gc.dfatd.travel.android.utils;

/**
 * Response code and message returned by the server.
 */
public final class ServerResponse {

    /**
     * Response status code
     */
	public int code;

    /**
     * HTTP response message from Server
     */
	public String message;

    /**
     * Both values are kept as given without checks.
     */
    public ServerResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
