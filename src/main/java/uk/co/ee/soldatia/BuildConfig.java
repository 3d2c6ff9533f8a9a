package uk.co.ee.soldatia;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
