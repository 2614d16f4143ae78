/*
 * Turns a Properties set into the TierObjectStoreConfig for one backend by reading that backend's
 * keys from KafkaConfig, and each case fills only the fields its store reads.
 */
package kafka.tier.store;

import static kafka.server.KafkaConfig.*;

import java.util.Properties;

public class TierObjectStoreUtils {
    public static TierObjectStoreConfig generateBackendConfig(TierObjectStore.Backend backend, Properties props) {
        // The switch covers all three constants, so it needs no default.
        return switch (backend) {
            // Prefixes default to empty rather than null because toPath calls isEmpty() on them,
            // while other missing keys stay null.
            case S3 -> new TierObjectStoreConfig(props.getProperty(TierS3BucketProp()),
                    props.getProperty(TierS3PrefixProp(), ""),
                    props.getProperty(TierS3RegionProp()),
                    props.getProperty(TierS3CredFilePathProp()),
                    props.getProperty(TierS3AssumeRoleArnProp()), null);
            // GCS has no region, role or endpoint, so those fields stay null.
            case GCS -> new TierObjectStoreConfig(props.getProperty(TierGcsBucketProp()),
                    props.getProperty(TierGcsPrefixProp(), ""), null,
                    props.getProperty(TierGcsCredFilePathProp()), null, null);
            // The container goes into the bucket field and the endpoint into the last field.
            case AzureBlockBlob -> new TierObjectStoreConfig(
                    props.getProperty(TierAzureBlockBlobContainerProp()),
                    props.getProperty(TierAzureBlockBlobPrefixProp(), ""), null,
                    props.getProperty(TierAzureBlockBlobCredFilePathProp()), null,
                    props.getProperty(TierAzureBlockBlobEndpointProp()));
        };
    }
}
