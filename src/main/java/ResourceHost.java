import java.io.InputStream;

/**
 * The one place that opens resources of the jar.
 */
public final class ResourceHost {
	/** Opens a resource of the jar, such as "/audio.dat"; null when there is none. */
	public static InputStream getResourceAsStream(final String name) {
		return ResourceHost.class.getResourceAsStream(name);
	}
}
