package com.quavaren.fourtwenty101;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
