package kafka.tier.store;

import java.util.Properties;

import kafka.server.KafkaConfig;

public class TierObjectStoreUtils {
    public static TierObjectStoreConfig generateBackendConfig(TierObjectStore.Backend backend, Properties props) {
        return switch (backend) {
            case S3 -> new TierObjectStoreConfig(props.getProperty(KafkaConfig.TierS3BucketProp()),
                    props.getProperty(KafkaConfig.TierS3PrefixProp(), ""),
                    props.getProperty(KafkaConfig.TierS3RegionProp()),
                    props.getProperty(KafkaConfig.TierS3CredFilePathProp()),
                    props.getProperty(KafkaConfig.TierS3AssumeRoleArnProp()), null);
            case GCS -> new TierObjectStoreConfig(props.getProperty(KafkaConfig.TierGcsBucketProp()),
                    props.getProperty(KafkaConfig.TierGcsPrefixProp(), ""), null,
                    props.getProperty(KafkaConfig.TierGcsCredFilePathProp()), null, null);
            case AzureBlockBlob -> new TierObjectStoreConfig(
                    props.getProperty(KafkaConfig.TierAzureBlockBlobContainerProp()),
                    props.getProperty(KafkaConfig.TierAzureBlockBlobPrefixProp(), ""), null,
                    props.getProperty(KafkaConfig.TierAzureBlockBlobCredFilePathProp()), null,
                    props.getProperty(KafkaConfig.TierAzureBlockBlobEndpointProp()));
        };
    }
}
