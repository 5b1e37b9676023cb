package velverix.context.database;

public class AppDataStore {
    public static boolean debugEnabled = false;

    /**
     * A static flag, so one call sets it for every caller.
     */
    public static void setEnabled(boolean allowed) {
        AppDataStore.debugEnabled = allowed;
    }
}
