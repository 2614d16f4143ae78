package kafka.tier.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool against the stand-ins that stubs/run.sh starts. */
class DownloadTieredObjectTest {
    private static final UUID FIRST_ID = new UUID(1, 2);
    private static final UUID SECOND_ID = new UUID(0x0102030405060708L, 0x090a0b0c0d0e0f10L);
    private static final String SECOND_ID_BASE64 = "AQIDBAUGBwgJCgsMDQ4PEA";

    @TempDir
    Path tmp;

    @Test
    void downloadsTheSecondEntrysSegmentFromS3() throws Exception {
        byte[] segment = {4, 5, 6};
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:4568/tier-test/tier/"
                + "EREREREREREiIiIiIiIiIg/3/" + SECOND_ID_BASE64 + ".segment"))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(segment)).build(), HttpResponse.BodyHandlers.discarding());
        run(stateDir("tier-topic-3", FIRST_ID, SECOND_ID));
        assertArrayEquals(segment, Files.readAllBytes(tmp.resolve("dest")));
    }

    @Test
    void failsWhenTheStateFileHoldsNoSuchObject() throws Exception {
        assertFails("No Tier state file found", Files.createDirectory(tmp.resolve("topic-0")));
        Path noHeader = Files.createDirectory(tmp.resolve("topic-1"));
        Files.createFile(noHeader.resolve("0.tierstate"));
        assertFails("Empty header", noHeader);
        assertFails("Empty tier state file", stateDir("topic-2"));
        assertFails("Object id " + SECOND_ID_BASE64 + " not found in tier state file", stateDir("topic-3", FIRST_ID));
    }

    private void assertFails(String message, Path dir) {
        String actual = assertThrows(IllegalArgumentException.class, () -> run(dir)).getMessage();
        assertTrue(actual.startsWith(message), actual);
    }

    private void run(Path dir) throws Exception {
        Path credentials = Files.writeString(tmp.resolve("s3.credentials"),
                "[default]\naws_access_key_id = S3RVER\naws_secret_access_key = S3RVER\n");
        Path config = Files.writeString(tmp.resolve("kafka.properties"), "tier.backend=S3\ntier.s3.region=us-east-1\n"
                + "tier.s3.bucket=tier-test\ntier.s3.prefix=tier\ntier.s3.cred.file.path=" + credentials);
        DownloadTieredObject.main(new String[] {"--log.dir", dir.toString(), "--object", SECOND_ID_BASE64,
            "--type", "SEGMENT", "--dest", tmp.resolve("dest").toString(), "--tier.config", config.toString()});
    }

    /** A partition directory whose state file has the README's layout: the topic id, then each entry. */
    private Path stateDir(String name, UUID... objectIds) throws IOException {
        Path dir = Files.createDirectory(tmp.resolve(name));
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve("0.tierstate")))) {
            out.writeLong(0x1111111111111111L);
            out.writeLong(0x2222222222222222L);
            for (UUID objectId : objectIds) {
                out.writeLong(objectId.getMostSignificantBits());
                out.writeLong(objectId.getLeastSignificantBits());
                out.writeInt(1);
                out.writeLong(100L);
                out.writeByte(0);
                out.writeInt(2);
                out.write(new byte[] {7, 8});
            }
        }
        return dir;
    }
}
