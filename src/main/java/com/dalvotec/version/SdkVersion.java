/*
 * Holds the SDK version label in a private static string.
 */
package com.dalvotec.version;

public final class SdkVersion {

	private static String version = "sdk_1.2.6";
}
