package velverix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import velverix.SdkTestBase;

public class HttpRequesterTest extends SdkTestBase {
    private final byte[] content = "module bytes".getBytes();

    @Test
    public void fetchTextSendsTheQueryAndReturnsTheReply() {
        HttpRequester requester = new HttpRequester(context);
        String reply = requester.fetchText("https://api.example/i/V1/ping?", "a=1&b=two", true);
        // The reply comes back with a line separator after the body.
        assertEquals("{\"result\":\"success\"}" + System.lineSeparator(), reply);
        assertEquals(200, requester.getStatusCode());
        assertEquals("two", backend.received("ping").get(0).get("b"));
    }

    @Test
    public void filesAreStreamedAndDownloadedPlainOrGzipped() throws Exception {
        Files.write(new File(backend.mediaDir(), "plain.bin").toPath(), content);
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(backend.mediaDir(), "packed.gz")))) {
            gz.write(content);
        }
        HttpRequester requester = new HttpRequester(context);
        try (InputStream in = requester.openStream("https://media.example/plain.bin")) {
            assertArrayEquals(content, in.readAllBytes());
        }
        File plain = new File(context.getFilesDir(), "plain");
        assertTrue(requester.downloadToFile("https://media.example/plain.bin", plain));
        assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
        File unpacked = new File(context.getFilesDir(), "unpacked");
        assertTrue(requester.downloadGzipToFile("https://media.example/packed.gz", unpacked));
        assertArrayEquals(content, Files.readAllBytes(unpacked.toPath()));
    }

    @Test
    public void failuresGiveNullFalseOrEmpty() throws Exception {
        Files.write(new File(backend.mediaDir(), "plain.bin").toPath(), content);
        HttpRequester requester = new HttpRequester(context);
        assertNull(requester.openStream("https://media.example/missing.bin"));
        assertEquals(404, requester.getStatusCode());
        File missing = new File(context.getFilesDir(), "missing");
        // A 404 still reports true but creates no file.
        assertTrue(requester.downloadToFile("https://media.example/missing.bin", missing));
        assertFalse(missing.exists());
        // The parent is a plain path that does not exist as a folder, so the write fails and the
        // call gives false.
        assertFalse(requester.downloadToFile("https://media.example/plain.bin", new File(missing, "file")));
        // A body that is not gzip gives false.
        assertFalse(requester.downloadGzipToFile("https://media.example/plain.bin", new File(context.getFilesDir(), "x")));
        // An unknown host gives an empty string, not null.
        assertEquals("", requester.fetchText("https://unknown.example/i/V1/ping?", "", true));
    }
}
