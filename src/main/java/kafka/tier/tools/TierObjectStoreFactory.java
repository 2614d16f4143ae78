/*
 * Maps a Backend constant to a new store built from the given config, making a new store on each
 * call.
 */
package kafka.tier.tools;

import kafka.tier.store.AzureBlockBlobTierObjectStore;
import kafka.tier.store.GcsTierObjectStore;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;

import org.apache.kafka.common.utils.Time;

public class TierObjectStoreFactory {
    public static TierObjectStore getObjectStoreInstance(Time time, TierObjectStore.Backend backend,
                                                         TierObjectStoreConfig config) {
        // Each constructor sets up its client, so a failed credentials-file read surfaces here, as
        // UncheckedIOException for GCS and Azure.
        return switch (backend) {
            case S3 -> new S3TierObjectStore(config);
            case GCS -> new GcsTierObjectStore(config);
            case AzureBlockBlob -> new AzureBlockBlobTierObjectStore(config);
        };
    }
}
