/*
 * Shared constants for the ad SDK: a fallback error message, timing values, a version string,
 * expand directions and media type names.
 */
package com.bellemex.adspace.models;

public class Constants {
	public static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";
	public static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	public static final int DEFAULT_WAITING_TIME = 500;
	/**
	 * Derived from the conversion unit: 5 × 1000 gives 5000.
	 */
	public static final int PROVISIONER_FAILED_WAITING_TIME = SECOND_TO_MILISECOND_CONVERSION_UNIT * 5;
	public static final int DEFAULT_DEF_STYLE = 0;
	public static final String VERSION = "4.8.0";
	public static final String EXPAND_DIRECTION_UP = "up";
	public static final String EXPAND_DIRECTION_DOWN = "down";

	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_ERROR = "media_error";
}
