/*
 * Tests the applet when its code base is a file: URI, where the file itself holds the settings
 * text. With a folder as the code base, the status stays "Wait..." and no poll thread is made. The
 * other test reads the login button's label from settings files written as plain text, gzip and
 * UTF-16.
 */
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The applet loaded from a file: code base, which also holds the settings text. */
class LocalFileTest {
    @TempDir
    Path folder;

    @Test
    void makesNoRequest() throws Exception {
        AppletHost host = new AppletHost(folder.toUri().toString());
        assertEquals("Wait...", host.status());
        assertNull(host.chat.panel.sender.pollThread);
        host.close();
    }

    /**
     * The host is closed before returning, so each call starts a new applet.
     */
    String loginLabel(Path settings, String... parameters) throws Exception {
        AppletHost host = new AppletHost(settings.toUri().toString(), parameters);
        String label = host.view().loginButton.getLabel();
        host.close();
        return label;
    }

    @Test
    void readsTheSettingsText() throws Exception {
        Path plain = folder.resolve("plain");
        // The test expects label 2 to be "Enter", label 0 to stay empty despite "0 Zero", and
        // label 11 to have its quotes removed.
        Files.write(plain, "# 2 Hidden\n2 Enter\n0 Zero\nnospace\n11 \"Options\"\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Enter", loginLabel(plain));
        assertEquals("", UiText.labels[0]);
        assertEquals("Options", UiText.labels[11]);

        Path packed = folder.resolve("packed");
        // A gzip file is read the same as plain text.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(packed))) {
            out.write("2 Start\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("Start", loginLabel(packed));

        Path wide = folder.resolve("wide");
        // UTF-16 output starts with a byte-order mark, and the Codepage parameter names the
        // charset to decode with.
        Files.write(wide, "2 Entr\u00e9e\n".getBytes(StandardCharsets.UTF_16));
        assertEquals("Entr\u00e9e", loginLabel(wide, "Codepage", "UTF-16"));
    }
}
