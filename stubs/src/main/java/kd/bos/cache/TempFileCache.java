// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.host.Host;

/** Temporary files: written under the system's temporary directory; the URL is the file's URI. */
public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Files.createTempDirectory("tempfile");
            Path file = dir.resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            Host.log("tempfile: " + name + " " + Files.size(file) + " bytes");
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
