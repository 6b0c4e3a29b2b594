package com.syvevan.dms;

public final class BuildConfig {
	
	public static final boolean DEBUG = false;
}
