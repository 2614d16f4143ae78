package kafka.tier.domain;

import java.util.UUID;

import org.apache.kafka.common.TopicIdPartition;

/** One entry of a tier state file: an object in the tiered object store. */
public record TierObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId, int tierEpoch, long baseOffset,
                                 boolean hasAbortedTxns, boolean hasProducerState, boolean hasEpochState,
                                 byte[] opaqueData) {
}
