package app.feature;

/**
 * Live recording settings as the ProFeature reports them.
 */
public final class LiveConfig {
	public boolean enabled;
	public int mode;
	public boolean autoEnd;
	public long timeoutMillis;
}
