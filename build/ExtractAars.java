/*
 * Copies every .class entry from the classes.jar inside each .aar in folder args[0] into folder
 * args[1], keeping each entry's package path; an AAR without a classes.jar is skipped.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Build step: copies the .class files of each AAR's classes.jar in args[0] into the folder args[1]. */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        // listFiles gives null when args[0] is not a readable directory, and then nothing is
        // copied.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                // The nested jar is read whole into memory so that ZipInputStream can walk its
                // entries.
                byte[] jar = zip.getInputStream(classes).readAllBytes();
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        File out = new File(args[1], e.getName());
                        out.getParentFile().mkdirs();
                        // Copies only the current entry's bytes; a class of the same name from a
                        // later AAR overwrites the earlier copy.
                        Files.copy((InputStream) in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
