/*
 * Shared integer codes: request codes for child activities, a result code that ends the launcher,
 * and notification ids.
 */
package pt.sapo.android.cloudpt;

public class Constants {
	public static int RESULT_CODE_FILES = 1337;
	
	public static int RESULT_CODE_LOGIN = 1338;

	public static int APP_EXIT = 65536;

	public static class Notifications {
		public static int DOWNLOADS = 0x01;
		public static int UPLOADS = 0x04;
		public static int ERROR_UPLOADS = 0x05;
		public static int PLAYER = 0x05;
	}
}
