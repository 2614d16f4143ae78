package kafka.tier.store;

/** A store's settings; bucket is Azure's container. Unset ones are null, but prefix is then empty. */
public record TierObjectStoreConfig(String bucket, String prefix, String region, String credFilePath,
                                    String assumeRoleArn, String endpoint) {
}
