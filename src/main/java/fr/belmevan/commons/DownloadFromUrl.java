/*
 * Background task that takes a URL, reads its Last-Modified header and, unless that time is older
 * than MainApp.jsonVersion, downloads the JSON body, stamps the header time into it as version and
 * overwrites gameconfig.json in MainApp.internalStorage. doInBackground returns true only after
 * the file is written; onPostExecute then runs on the main thread and reloads the config through
 * MainApp.loadConfigFile.
 */
package fr.belmevan.commons;

import android.os.AsyncTask;

import fr.belmevan.MainApp;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DownloadFromUrl extends AsyncTask<String, Boolean, Boolean> {

    public DownloadFromUrl() {
    }

    @Override
    protected Boolean doInBackground(String... f_url) {
        try {
            URL url = new URL(f_url[0]);

            URLConnection connection = url.openConnection();
            connection.connect();

            Date lastModified = new Date(connection.getLastModified());
            // The header time becomes a yyyyMMddHH string in GMT+1, so comparing it as an int
            // orders versions by hour.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
            String passedDateString = sdf.format(lastModified);

            // Remote file is older than the local config: nothing to do
            if (Integer.parseInt(passedDateString) < Integer.parseInt(MainApp.jsonVersion)) {
                return false;
            }

            // This opens a second connection for the body, because the first one served only the
            // headers.
            // The bytes are decoded only once all are read, so a character split between two
            // reads stays whole.
            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192)) {
                byte data[] = new byte[1024];

                int count;

                while ((count = input.read(data)) != -1) {
                    responseBytes.write(data, 0, count);
                }
            }

            JSONObject gameConfig = new JSONObject(responseBytes.toString());
            // Records the header-derived value in the saved file under the key version.
            gameConfig.put("version", passedDateString);

            Writer output = new BufferedWriter(new FileWriter(
                    new File(MainApp.internalStorage + "/gameconfig.json")));
            output.write(gameConfig.toString());
            output.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            MainApp.loadConfigFile();
        }
    }

}
