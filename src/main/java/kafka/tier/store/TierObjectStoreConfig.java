package kafka.tier.store;

/** Unset settings are null, but the prefix is then empty; bucket is Azure's container. */
public record TierObjectStoreConfig(String bucket, String prefix, String region, String credFilePath,
                                    String assumeRoleArn, String endpoint) {
}
