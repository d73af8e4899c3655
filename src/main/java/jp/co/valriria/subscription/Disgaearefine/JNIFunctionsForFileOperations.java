/*
 * Static helpers that act on a named file in the activity's private files directory. Both
 * getFileStreamPath and openFileOutput resolve a bare name there, so the same name means the same
 * file in every method. Errors are swallowed: failed writes do nothing, and a failed read returns
 * the empty string.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class JNIFunctionsForFileOperations {
    public static void AppendIfExists(Activity parentActivity, String filename, String text) {
        try{
            File savefile = parentActivity.getFileStreamPath(filename);
            // Append mode creates the file if it is absent, so text is written whether or not the
            // file exists.
            FileOutputStream outputStream = new FileOutputStream(savefile, true);
            OutputStreamWriter outputStreamWriter= new OutputStreamWriter(outputStream);
            outputStreamWriter.append(text);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            outputStream.close();
        }
        catch (Exception e) {

        }
    }

    public static void DeleteFile(Activity parentActivity, String filename) {
        File file = parentActivity.getFileStreamPath(filename);
        // The boolean result is ignored, so deleting a missing file goes unnoticed.
        file.delete();
    }

    public static String ReadAll(Activity parentActivity, String filename) {
        File file = parentActivity.getFileStreamPath(filename);
        String ret = "";
        try {
            // A missing or unreadable file yields "", the same as an empty file.
            ret = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (Exception e) {

        }
        return ret;
    }

    public static boolean Exists(Activity parentActivity, String filename) {
        File file = parentActivity.getFileStreamPath(filename);
        return file.exists();
    }

    public static void CreateEmptyFile(Activity parentActivity, String filename) {
        try {
            // MODE_PRIVATE truncates an existing file, and the single space written next leaves it
            // non-empty, so ReadAll then returns " ".
            FileOutputStream outputStream = parentActivity.openFileOutput(filename, Activity.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter= new OutputStreamWriter(outputStream);
            outputStreamWriter.write(" ");
            outputStreamWriter.flush();
            outputStreamWriter.close();
        }
        catch (Exception e) {

        }
    }
}
