/*
 * Fetches tiered objects from an Azure blob container. The constructor builds one container client
 * from the connection string in the credentials file and the optional endpoint. getObject maps an
 * object and file type to a blob name with toPath and returns that blob opened as a stream.
 */
package kafka.tier.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/** The credentials file holds the account's connection string. */
public class AzureBlockBlobTierObjectStore implements TierObjectStore {
    private final TierObjectStoreConfig config;
    private final BlobContainerClient container;

    public AzureBlockBlobTierObjectStore(TierObjectStoreConfig config) {
        this.config = config;
        BlobServiceClientBuilder builder = new BlobServiceClientBuilder();
        try {
            // Trimming drops a trailing newline in the file, and a read failure is rethrown
            // unchecked so the constructor declares no checked exceptions.
            if (config.credFilePath() != null)
                builder.connectionString(Files.readString(Paths.get(config.credFilePath())).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // When this is null, the endpoint is left to whatever the connection string sets.
        if (config.endpoint() != null)
            builder.endpoint(config.endpoint());
        // bucket() holds the container name here, because generateBackendConfig fills it from the
        // container setting.
        container = builder.buildClient().getBlobContainerClient(config.bucket());
    }

    @Override
    public Backend getBackend() {
        return Backend.AzureBlockBlob;
    }

    @Override
    public TierObjectStoreResponse getObject(ObjectMetadata objectMetadata, FileType fileType) {
        // The response owns the blob stream, and closing the response closes that stream.
        return new TierObjectStoreResponse(container.getBlobClient(objectMetadata.toPath(config.prefix(), fileType))
                .openInputStream());
    }
}
