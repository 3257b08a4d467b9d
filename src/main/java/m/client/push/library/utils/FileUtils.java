package m.client.push.library.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    private static final String LICENSE_FILE = "res/license.txt";

    /**
     * The app id is the first line of the asset res/license.txt; a missing asset throws.
     */
    public static String getAppIdFromLicense(Context context) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(LICENSE_FILE), StandardCharsets.UTF_8))) {
            // Only the first line is read. An empty file makes readLine return null, and trim then
            // throws a NullPointerException.
            return reader.readLine().trim();
        }
    }
}
