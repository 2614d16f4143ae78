/*
 * Holds the tiered-storage property keys as static methods that each return a fixed string;
 * TierObjectStoreUtils imports them statically to read one backend's settings from a Properties
 * set.
 */
package kafka.server;

public class KafkaConfig {
    public static String TierMetadataNamespaceProp() { return "tier.metadata.namespace"; }
    public static String TierBackendProp() { return "tier.backend"; }
    public static String TierS3RegionProp() { return "tier.s3.region"; }
    public static String TierS3BucketProp() { return "tier.s3.bucket"; }
    public static String TierS3PrefixProp() { return "tier.s3.prefix"; }
    /**
     * Read only for S3; when set, S3TierObjectStore gets its credentials from an STS assume-role
     * call.
     */
    public static String TierS3AssumeRoleArnProp() { return "tier.s3.assume.role.arn"; }
    /**
     * Each backend reads its credentials file in its own format: an AWS profile file for S3, a
     * service-account file for GCS, and a connection string for Azure.
     */
    public static String TierS3CredFilePathProp() { return "tier.s3.cred.file.path"; }
    public static String TierGcsRegionProp() { return "tier.gcs.region"; }
    public static String TierGcsBucketProp() { return "tier.gcs.bucket"; }
    public static String TierGcsPrefixProp() { return "tier.gcs.prefix"; }
    public static String TierGcsCredFilePathProp() { return "tier.gcs.cred.file.path"; }
    public static String TierGcsWriteChunkSizeProp() { return "tier.gcs.write.chunk.size"; }
    /**
     * generateBackendConfig puts this container name into TierObjectStoreConfig's bucket field.
     */
    public static String TierAzureBlockBlobContainerProp() { return "tier.azure.block.blob.container"; }
    public static String TierAzureBlockBlobCredFilePathProp() { return "tier.azure.block.blob.cred.file.path"; }
    public static String TierAzureBlockBlobEndpointProp() { return "tier.azure.block.blob.endpoint"; }
    public static String TierAzureBlockBlobPrefixProp() { return "tier.azure.block.blob.prefix"; }
    public static String TierAzureBlockBlobAutoAbortThresholdBytesProp() { return "tier.azure.block.blob.auto.abort.threshold.bytes"; }
}
