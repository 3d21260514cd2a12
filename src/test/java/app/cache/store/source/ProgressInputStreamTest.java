package app.cache.store.source;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class ProgressInputStreamTest {

    @Test
    public void resetGoesBackToTheMarkAndItsByteCount() throws IOException {
        final ProgressInputStream in = new ProgressInputStream(
                new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.US_ASCII)), percent -> { }, 0, 6);
        in.read();
        in.mark(4);
        in.read(new byte[3]);

        in.reset();

        assertEquals(1, in.getBytesRead());
        assertEquals('b', in.read());
    }
}
