/*
 * Downloads a file from a URL, unpacks a zip archive into a directory, and checks whether a URL
 * answers a HEAD request. All of this is done with static methods. The shared static state string
 * is overwritten at each step with a German progress or result message, so anyone polling it sees
 * only the latest step. downloadJsLibs chains the steps: it creates the directory, downloads the
 * archive into it and unzips it there, and it stops at the first step that returns false.
 */
package letto.config.application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Download {
    public static String state = "";

    public static boolean downloadFile(String urlpath, String FileName) {
        Download.state = "Download aktiv ...";
        try (BufferedInputStream inputStream = new BufferedInputStream(new URL(urlpath).openStream());
             FileOutputStream fileOS = new FileOutputStream(FileName)) {
            // The buffer holds 10 KB (10240 bytes), and the loop writes only the bytes actually
            // read, because the last chunk is usually shorter.
            byte data[] = new byte[1024*10];
            int byteContent;
            long i=0;
            while ((byteContent = inputStream.read(data, 0, 1024*10)) != -1) {
                fileOS.write(data, 0, byteContent);
                // i counts chunks, so dividing by 100 treats 100 chunks of 10240 bytes as one MB;
                // the post-increment shows the count before this chunk, e.g. 2.49 after the 250th
                // chunk.
                Download.state="Downloading ... "+((double)(i++)/100)+"MB";
            }
            Download.state = "Download abgeschlossen";
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Download.state = "Download fehlgeschalgen!";
            return false;
        }
    }

    public static boolean unzip(String ZipFile, String path) {
        Download.state="UNZIP in progress ....\n";
        // Entry names are appended directly, so without the slash "out" plus "a.txt" would become
        // "outa.txt".
        path += path.endsWith("/") ? "" : "/";
        // The zip file and each entry's streams close also when an entry fails.
        try (ZipFile source = new ZipFile(ZipFile)) {
            int i=0;
            Enumeration<?> enu = source.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                String name = path + zipEntry.getName();
                File file = new File(name);
                // An entry like "../x" that resolves outside the target aborts the whole
                // extraction with false, and earlier entries stay on disk.
                if (!isInsideDirectory(new File(path), file)) {
                    throw new IOException("Zip-Eintrag liegt außerhalb des Zielverzeichnisses: " + zipEntry.getName());
                }
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                // Parents are created here because an archive need not list its directory entries
                // before the files in them.
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                try (InputStream is = source.getInputStream(zipEntry);
                     FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }
                Download.state="UNZIP in progress ....\n"+file.getName()+" ("+(i++)+" Dateien entpackt)";
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links, and the added separator keeps a sibling
        // such as /out2/x from matching the target /out.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * The scheme is rewritten with replaceFirst, and the method returns the protocol that answered
     * or null; HTTP_or_HTTPS tries https first, then http.
     */
    public static Protokoll checkUrl(String Url, Protokoll protokoll) {
        switch (protokoll) {
            case HTTP:
                Url = Url.replaceFirst("https:", "http:");
                return checkUrl(Url) ? Protokoll.HTTP : null;
            case HTTPS:
                Url = Url.replaceFirst("http:", "https:");
                return checkUrl(Url) ? Protokoll.HTTPS : null;
            case HTTP_or_HTTPS:
                Url = Url.replaceFirst("http:", "https:");
                if (checkUrl(Url)) return Protokoll.HTTPS;
                Url = Url.replaceFirst("https:", "http:");
                return checkUrl(Url) ? Protokoll.HTTP : null;
        }
        return null;
    }

    public static boolean checkUrl(String Url) {
        try {
            URL url = new URL(Url);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();

            huc.setRequestMethod("HEAD");

            // Only a final status of 200 counts, and any exception, e.g. from a malformed URL,
            // gives false.
            return (huc.getResponseCode() == 200);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean downloadJsLibs(String filepath) {
        Download.state="Ausführung wird gestartet!";
        filepath += filepath.endsWith("/")?"":"/";
        File dir = new File(filepath);
        if (!dir.isDirectory()) dir.mkdirs();
        String out = filepath+"lettojavascript.zip";
        if (!Download.downloadFile("https://download.example/download/public/lettojavascript.zip", out))
            return false;
        if (!Download.unzip(out, filepath))
            return false;
        Download.state="Installation aller Dateien war erfolgreich";
        return true;
    }
}
