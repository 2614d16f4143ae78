/*
 * The shared contract of the object-store backends: each backend names its Backend and opens one
 * object as a TierObjectStoreResponse. ObjectMetadata carries an entry's fields, and its toPath
 * builds the object key that all three shown backends use for lookup.
 */
package kafka.tier.store;

import java.util.UUID;

import kafka.utils.CoreUtils;

import org.apache.kafka.common.TopicIdPartition;

public interface TierObjectStore {
    Backend getBackend();

    TierObjectStoreResponse getObject(ObjectMetadata objectMetadata, FileType fileType);

    /**
     * Each lowercased name becomes the key suffix, so TRANSACTION_INDEX becomes
     * .transaction_index.
     */
    enum FileType { SEGMENT, OFFSET_INDEX, TIMESTAMP_INDEX, TRANSACTION_INDEX, PRODUCER_STATE, EPOCH_STATE }

    enum Backend {
        S3, GCS, AzureBlockBlob;

        /**
         * Returns the constant's name unchanged, for example AzureBlockBlob.
         */
        public String getName() {
            return name();
        }
    }

    record ObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId, int tierEpoch, long baseOffset,
                          boolean hasAbortedTxns, boolean hasProducerState, boolean hasEpochState,
                          byte[] opaqueData) {
        /** The object's key, as the README gives it. */
        public String toPath(String prefix, FileType fileType) {
            // Prefix tier, partition 3 and OFFSET_INDEX give tier/<topic id>/3/<base64
            // id>.offset_index, and an empty prefix drops the first segment with its slash; the
            // prefix must not be null, because isEmpty() is called on it.
            return (prefix.isEmpty() ? "" : prefix + "/") + topicIdPartition.topicId() + "/"
                    + topicIdPartition.partition() + "/" + CoreUtils.uuidToBase64(objectId) + "."
                    + fileType.name().toLowerCase();
        }
    }
}
