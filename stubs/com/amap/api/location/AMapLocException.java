package com.amap.api.location;

/**
 * Stand-in for the error AMap's location SDK attaches to each fix: getErrorCode() is 0 when the
 * fix succeeded, another code when it did not.
 */
public class AMapLocException extends Exception {
	/** No last known location from the network provider. */
	public static final int ERROR_NO_LOCATION = 1;
	/** The app may not read the location. */
	public static final int ERROR_NO_PERMISSION = 2;

	private final int errorCode;

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
