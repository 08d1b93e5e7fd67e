package pt.sapo.android.cloudpt;

/**
 * The installed package's version, filled in by DiscoApplication.onCreate.
 */
public class ApplicationVersion {
	public static String VERSION_NAME;
	public static int VERSION_CODE;
}
