import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class WizardServerTest {

    @Test
    void servesOneClientSessionAndExits() throws Exception {
        Thread server = new Thread(() -> {
            try {
                WizardServer.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.start();
        try (Socket client = connect()) {
            // The 11-byte body "hello\nworld" is read by count, so the next request line follows
            // it with no newline between.
            client.getOutputStream().write("16#start.txt#11\nhello\nworld17#start.txt\n19\n".getBytes(StandardCharsets.UTF_8));
            // Closing the output ends the session, which lets main return.
            client.shutdownOutput();
            assertEquals("11\nhello\nworld221\n", new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        server.join(10000);
        assertFalse(server.isAlive());
        assertEquals("hello\nworld", Files.readString(Path.of("temp", "start.txt")));
    }

    private static Socket connect() throws InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("localhost", 4444);
            } catch (IOException e) {
                // 51 tries 100 ms apart give the server about five seconds to start listening.
                if (tries == 50) throw new UncheckedIOException(e);
                Thread.sleep(100);
            }
        }
    }
}
