/*
 * Checks DownloadTieredObject end to end. It writes tier state files from hex, uploads objects to
 * S3 and Azure endpoints, runs main with a properties file, and compares the downloaded bytes. It
 * also asserts the error message for each state file that cannot yield the requested object. Every
 * run asks for SECOND_ID, and only the file type and the backend settings change between runs.
 */
package kafka.tier.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/** Runs the tool against the stand-ins that stubs/run.sh starts. */
class DownloadTieredObjectTest {
    // In the README's layout.
    private static final String HEADER = "11111111111111112222222222222222";
    /**
     * The parts follow next()'s read order: object id, tier epoch, base offset, flags, then a
     * length and that many opaque bytes, so reaching SECOND checks that those bytes are skipped.
     */
    private static final String FIRST = "00000000000000010000000000000002" + "00000001" + "0000000000000064" + "00" + "000000020708";
    /**
     * Has no opaque bytes; the last failure case shows that SECOND_ID is found only when this
     * entry is present.
     */
    private static final String SECOND = "0102030405060708090a0b0c0d0e0f10" + "00000001" + "0000000000000064" + "07" + "00000000";
    private static final String SECOND_ID = "AQIDBAUGBwgJCgsMDQ4PEA";
    /**
     * The topic id and object id segments must match what toPath builds from HEADER and SECOND_ID,
     * with prefix tier and partition 3, and each upload adds its file-type suffix.
     */
    private static final String KEY = "tier/EREREREREREiIiIiIiIiIg/3/" + SECOND_ID;
    private static final String AZURITE = "http://127.0.0.1:10000/devstoreaccount1";
    private static final String AZURITE_ACCOUNT = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey="
            + "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;BlobEndpoint=" + AZURITE;

    @TempDir
    Path tmp;

    @Test
    void downloadsTheSecondEntrysFilesFromS3AndAzureBlockBlob() throws Exception {
        // The directory name gives topic tier-topic and partition 3, the partition used in KEY.
        Path dir = stateDir("tier-topic-3", HEADER + FIRST + SECOND);
        byte[] segment = {4, 5, 6};
        // Puts the segment straight into bucket tier-test at KEY plus .segment with a plain HTTP
        // PUT, and the response body is discarded.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:4568/tier-test/" + KEY
                + ".segment")).PUT(HttpRequest.BodyPublishers.ofByteArray(segment)).build(),
                HttpResponse.BodyHandlers.discarding());
        // Written in profile format, the way S3TierObjectStore loads its credentials file.
        Path s3Credentials = Files.writeString(tmp.resolve("s3.credentials"),
                "[default]\naws_access_key_id = S3RVER\naws_secret_access_key = S3RVER\n");
        // The prefix tier must match KEY's first segment for the download to find the object.
        run(dir, "SEGMENT", "tier.backend=S3\ntier.s3.region=us-east-1\ntier.s3.bucket=tier-test\n"
                + "tier.s3.prefix=tier\ntier.s3.cred.file.path=" + s3Credentials);
        // dest must hold exactly the uploaded bytes.
        assertArrayEquals(segment, Files.readAllBytes(tmp.resolve("dest")));

        byte[] index = {9, 8};
        BlobContainerClient container = new BlobServiceClientBuilder().connectionString(AZURITE_ACCOUNT).buildClient()
                .getBlobContainerClient("tier-test");
        // Created only if absent, so a rerun finds the container already in place.
        container.createIfNotExists();
        // true overwrites an existing blob, so the upload does not fail on a rerun.
        container.getBlobClient(KEY + ".offset_index").upload(BinaryData.fromBytes(index), true);
        // The file holds only the connection string, which AzureBlockBlobTierObjectStore trims and
        // reads.
        Path azureCredentials = Files.writeString(tmp.resolve("azure.credentials"), AZURITE_ACCOUNT);
        run(dir, "OFFSET_INDEX", "tier.backend=AzureBlockBlob\ntier.azure.block.blob.container=tier-test\n"
                + "tier.azure.block.blob.prefix=tier\ntier.azure.block.blob.endpoint=" + AZURITE
                + "\ntier.azure.block.blob.cred.file.path=" + azureCredentials);
        assertArrayEquals(index, Files.readAllBytes(tmp.resolve("dest")));
    }

    @Test
    void failsWhenTheStateFileHoldsNoSuchObject() throws Exception {
        // A directory with no .tierstate file in it.
        assertFails("No Tier state file found", Files.createDirectory(tmp.resolve("topic-0")));
        // A zero-byte file is shorter than Header.SIZE, so readHeader returns empty.
        assertFails("Empty header", stateDir("topic-1", ""));
        // A file holding only the header makes iterator() return empty.
        assertFails("Empty tier state file", stateDir("topic-2", HEADER));
        // The file has entries, but none with the requested id.
        assertFails("Object id " + SECOND_ID + " not found in tier state file", stateDir("topic-3", HEADER + FIRST));
    }

    private void assertFails(String message, Path dir) {
        String actual = assertThrows(IllegalArgumentException.class,
                () -> run(dir, "SEGMENT", "tier.backend=S3\ntier.s3.region=us-east-1")).getMessage();
        // startsWith lets the message carry detail after the expected text, and the actual message
        // becomes the failure text.
        assertTrue(actual.startsWith(message), actual);
    }

    private void run(Path dir, String type, String properties) throws Exception {
        // Rewritten on each call, so the second run in a test sees only its own settings.
        Path config = Files.writeString(tmp.resolve("kafka.properties"), properties);
        DownloadTieredObject.main(new String[] {"--log.dir", dir.toString(), "--object", SECOND_ID,
            "--type", type, "--dest", tmp.resolve("dest").toString(), "--tier.config", config.toString()});
    }

    private Path stateDir(String name, String hex) throws Exception {
        // createDirectory fails when the path exists, so each call within a test needs its own
        // name.
        Path dir = Files.createDirectory(tmp.resolve(name));
        // Named with the .tierstate suffix that isTierStateFile looks for.
        Files.write(dir.resolve("0.tierstate"), HexFormat.of().parseHex(hex));
        return dir;
    }
}
