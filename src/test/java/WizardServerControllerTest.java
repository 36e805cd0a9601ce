import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job's request line through the controller, with the stand-in library; run in target/work. */
class WizardServerControllerTest {

    /**
     * Each test gets its own folder, and targets are passed in the request lines as absolute
     * paths.
     */
    @TempDir
    Path dir;

    /**
     * JUnit builds a new instance per test, so no controller state carries over; only the temp and
     * restore folders do.
     */
    private final WizardServerController controller = new WizardServerController();

    @BeforeAll
    static void emptyTheServerFolders() throws IOException {
        // Both folders sit in the working directory and outlive a run; a leftover RESTORE.INI
        // would break the first File_Not_Found check in restoreIniIsPutThenGot. A missing folder
        // is skipped.
        for (String folder : new String[] {"temp", "restore"}) {
            if (!Files.isDirectory(Path.of(folder))) continue;
            try (Stream<Path> files = Files.list(Path.of(folder))) {
                // Only plain files are expected here; Files.delete throws on a folder that still
                // holds entries.
                for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
            }
        }
    }

    private String send(String line, String body) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        controller.processRequest(line, new DataInputStream(new ByteArrayInputStream(body.getBytes(UTF_8))), new PrintStream(reply));
        return reply.toString(UTF_8);
    }

    private String send(String line) throws IOException {
        return send(line, "");
    }

    private void upload(String name, String body) throws IOException {
        // The count is body.length(), a char count, which equals the byte count only for ASCII
        // bodies. An upload answers with nothing.
        assertEquals("", send("16#" + name + "#" + body.length(), body));
    }

    private Path file(String name, String body) throws IOException {
        return Files.writeString(dir.resolve(name), body);
    }

    @Test
    void uploadThenDownload() throws IOException {
        upload("up.txt", "line one\nline two\n");
        assertEquals("line one\nline two\n", Files.readString(Path.of("temp", "up.txt")));
        // The reply is the length line, then the raw body: "line one\nline two\n" is 18 chars.
        assertEquals("18\nline one\nline two\n", send("17#up.txt"));
        assertEquals("File_Not_Found\n", send("17#never-uploaded.txt"));
        // A name that climbs out of temp fails with IOException and writes nothing above it.
        assertThrows(IOException.class, () -> send("16#../up.txt#3", "abc"));
        assertFalse(Files.exists(Path.of("..", "up.txt")));
        Files.writeString(Path.of("outside.txt"), "not in temp\n");
        // Downloads are confined to temp too: a file that exists one folder up still answers
        // File_Not_Found.
        assertEquals("File_Not_Found\n", send("17#../outside.txt"));
    }

    @Test
    void removeFileThenRestoreIt() throws IOException {
        Path removed = file("rm.txt", "old body\n");
        assertEquals("OK\n", send("18#rm.txt#" + dir + "#false#note#false#route"));
        assertFalse(Files.exists(removed));
        // The restore brings back the old body, so the removal must have kept a copy.
        assertEquals("OK\n", send("28#rm.txt#" + dir + "#false#note#false#flags#false#" + dir));
        assertEquals("old body\n", Files.readString(removed));
    }

    @Test
    void detectSystem() throws IOException {
        assertEquals("221\n", send("19"));
    }

    @Test
    void restartSystem() throws IOException {
        assertEquals("221\n", send("21#true"));
    }

    @Test
    void installFileMakesItsFolder() throws IOException {
        upload("inst.txt", "a\nb\n");
        assertEquals("OK\n", send("22#inst.txt#" + dir.resolve("new/sub") + "#false#note#false#route"));
        assertEquals("a\nb\n", Files.readString(dir.resolve("new/sub/inst.txt")));
    }

    @Test
    void updateFileReplacesAndSavesTheOldOne() throws IOException {
        upload("upd.txt", "new\nbody\n");
        Path old = file("upd-old.txt", "old\n");
        assertEquals("OK\n", send("23#upd.txt#" + old + "#" + dir.resolve("v2") + "#false#note#false#route"));
        assertFalse(Files.exists(old));
        assertEquals("new\nbody\n", Files.readString(dir.resolve("v2/upd.txt")));
        // The replaced file lands in the restore folder under its own name.
        assertEquals("old\n", Files.readString(Path.of("restore", "upd-old.txt")));
    }

    @Test
    void configureFromFile() throws IOException {
        upload("cfg.ini", "[net]\nhost=local\nport=4444\n");
        assertEquals("221\n", send("24#cfg.ini"));
    }

    @Test
    void restoreIniIsPutThenGot() throws IOException {
        // Before any put the answer is File_Not_Found, which relies on the restore folder being
        // emptied first.
        assertEquals("File_Not_Found\n", send("26"));
        String ini = "[restore]\nfile1=a.txt\nfile2=b.txt\n";
        assertEquals("", send("27#" + ini.length(), ini));
        assertEquals(ini, Files.readString(Path.of("restore", "RESTORE.INI")));
        // The get answers with the length, 34 for this text, then a newline, then the text exactly
        // as put.
        assertEquals(ini.length() + "\n" + ini, send("26"));
    }

    @Test
    void removeSystemFileThenRestoreIt() throws IOException {
        Path removed = file("sp.sys", "system\n");
        assertEquals("OK\n", send("30#sp.sys#" + removed + "#false#note#false#route"));
        assertFalse(Files.exists(removed));
        assertEquals("OK\n", send("29#sp.sys#note#false#route#false#flags#false#" + dir + "#true#" + dir));
        assertEquals("system\n", Files.readString(removed));
    }

    @Test
    void updateSystemFile() throws IOException {
        upload("sp-new.sys", "v2\n");
        Path old = file("sp-old.sys", "v1\n");
        assertEquals("OK\n", send("31#sp-old.sys#" + dir + "#sp-new.sys#" + dir + "#false#note#false#route#true#" + dir));
        assertFalse(Files.exists(old));
        assertEquals("v2\n", Files.readString(dir.resolve("sp-new.sys")));
        assertEquals("v1\n", Files.readString(Path.of("restore", "sp-old.sys")));
    }

    @Test
    void copyFileBack() throws IOException {
        Path copied = file("back.txt", "x\ny\n");
        Path dest = Files.createDirectory(dir.resolve("dest"));
        assertEquals("OK\n", send("32#" + copied + "#" + dest + "#true"));
        assertEquals("x\ny\n", Files.readString(dest.resolve("back.txt")));
    }

    @Test
    void installApplicationMakesItsFolder() throws IOException {
        upload("app.exe", "app\nbody\n");
        assertEquals("OK\n", send("33#app.exe#" + dir.resolve("apps/app") + "#path#query#text#HKLM\\App#false#note"));
        assertEquals("app\nbody\n", Files.readString(dir.resolve("apps/app/app.exe")));
    }

    @Test
    void updateApplication() throws IOException {
        upload("app2.exe", "v2\n");
        Path old = file("app1.dll", "v1\n");
        assertEquals("OK\n", send("34#app2.exe#" + dir + "#app1.dll#upd#param#args#a.dll,b.dll#false#nPath"));
        assertFalse(Files.exists(old));
        assertEquals("v2\n", Files.readString(dir.resolve("app2.exe")));
    }

    @Test
    void removeApplicationThenRestoreIt() throws IOException {
        Path app = file("gone.exe", "app\n");
        assertEquals("OK\n", send("35#gone.exe#HKLM\\Soft#k1#v1#k2#v2#" + dir + "#false#nPath"));
        assertFalse(Files.exists(app));
        assertEquals("OK\n", send("36#gone.exe#" + dir + "#gone#false#k1#v1#k2#v2#false#args"));
        assertEquals("app\n", Files.readString(app));
    }

    @Test
    void printFile() throws IOException {
        upload("print.txt", "page 1\npage 2\n");
        assertEquals("221\n", send("37#print.txt"));
    }

    @Test
    void installSystemFileMakesItsFolder() throws IOException {
        upload("inst.sys", "driver\nbody\n");
        assertEquals("OK\n", send("38#inst.sys#" + dir.resolve("system") + "#false#note#false#route"));
        assertEquals("driver\nbody\n", Files.readString(dir.resolve("system/inst.sys")));
    }

    @Test
    void libraryErrorIsAnsweredAsItsCode() throws IOException {
        // A file that was never uploaded makes the install answer 224 instead of OK.
        assertEquals("224\n", send("22#never-uploaded.txt#" + dir + "#false#note#false#route"));
        Path kept = file("kept.txt", "current\n");
        Files.writeString(Path.of("restore", "kept.txt"), "saved\n");
        // With the target still in place the restore answers 220 and leaves the current file as it
        // was.
        assertEquals("220\n", send("28#kept.txt#" + dir + "#false#note#false#flags#false#" + dir));
        assertEquals("current\n", Files.readString(kept));
    }

    @Test
    void unknownCodeGetsNoReplyAndTheNextIsServed() throws IOException {
        // An unknown code writes no reply and leaves the controller able to serve the next line.
        assertEquals("", send("99#anything"));
        assertEquals("221\n", send("19"));
    }
}
