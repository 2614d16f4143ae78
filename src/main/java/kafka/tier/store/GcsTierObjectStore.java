/*
 * Fetches tiered objects from a Google Cloud Storage bucket. The constructor builds one Storage
 * service, with service-account credentials when a credentials file is set. getObject opens a read
 * channel on the bucket at toPath's key and wraps that channel as an InputStream.
 */
package kafka.tier.store;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

/** Credentials from the service-account file if set, else the default. */
public class GcsTierObjectStore implements TierObjectStore {
    private final TierObjectStoreConfig config;
    private final Storage storage;

    public GcsTierObjectStore(TierObjectStoreConfig config) {
        this.config = config;
        StorageOptions.Builder options = StorageOptions.newBuilder();
        if (config.credFilePath() != null) {
            // try-with-resources closes the file once the credentials are parsed, and an IO
            // failure is rethrown unchecked.
            try (FileInputStream credentials = new FileInputStream(config.credFilePath())) {
                options.setCredentials(ServiceAccountCredentials.fromStream(credentials));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        storage = options.build().getService();
    }

    @Override
    public Backend getBackend() {
        return Backend.GCS;
    }

    @Override
    public TierObjectStoreResponse getObject(ObjectMetadata objectMetadata, FileType fileType) {
        // The channel is turned into a stream so every backend returns the same response type;
        // closing that stream also closes the channel.
        return new TierObjectStoreResponse(Channels.newInputStream(
                storage.reader(config.bucket(), objectMetadata.toPath(config.prefix(), fileType))));
    }
}
