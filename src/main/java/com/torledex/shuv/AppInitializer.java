package com.torledex.shuv;

/**
 * Process-wide set-up, run once on the main thread when the process starts.
 */
class AppInitializer {

	/**
	 * Loads AsyncTask's class on the main thread. Before Android 4.1 its result handler binds to
	 * the looper of the thread that first loads the class, and the service starts tasks from its
	 * own threads; loaded here, every task delivers onPostExecute on the main thread.
	 */
	static void initialize() {
		try {
			// Must run before any other thread touches AsyncTask; a missing class is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
	}
}
