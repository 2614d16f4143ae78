/*
 * Command-line tool that copies one tiered object from remote object storage into a local file.
 * main parses the options, builds an object store from a properties file, and scans the
 * partition's tier state file in the given log directory for the entry whose object id matches. It
 * then streams the requested file type of that object to the destination path. The tier state
 * lookup must come before the download because the store request needs the full ObjectMetadata
 * (epoch, base offset, flags, opaque data), not just the id. IO and download failures are printed
 * to stderr and rethrown rather than handled.
 */
package kafka.tier.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import kafka.log.MergedLog;
import kafka.server.KafkaConfig;
import kafka.tier.domain.TierObjectMetadata;
import kafka.tier.state.FileTierPartitionIterator;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.Header;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStore.FileType;
import kafka.tier.store.TierObjectStore.ObjectMetadata;
import kafka.tier.store.TierObjectStoreConfig;
import kafka.tier.store.TierObjectStoreResponse;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.utils.CoreUtils;
import kafka.utils.checksum.CheckedFileIO;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

public class DownloadTieredObject {
    /**
     * Each option name is also used as its dest key, so main reads values back from the Namespace
     * with the same constants.
     */
    private static final String LOG_DIR = "log.dir";
    private static final String LOG_DIR_DOC = "Fully qualified path for log directory where tier state file is located."
            + " For example, /mnt/data/data0/logs/lkc-pgngzy_tier_soak_large_topic-0";
    private static final String OBJECT_ID = "object";
    private static final String OBJECT_ID_DOC = "Base64 encoded id of the object to download";
    private static final String FILE_TYPE = "type";
    private static final String FILE_TYPE_DOC = "File type of the object to download."
            + " It could be: SEGMENT, OFFSET_INDEX, TIMESTAMP_INDEX, TRANSACTION_INDEX, PRODUCER_STATE, or EPOCH_STATE";

    private static final String DEST_PATH = "dest";
    private static final String DEST_PATH_DOC = "Destination file path";

    /**
     * Used as the value of tier.config when that option is not given on the command line.
     */
    private static final String DEFAULT_KAFKA_PROPS_FILE = "/mnt/config/kafka.properties";

    /**
     * Passed to Utils.loadProps as the keys to load from the properties file. Only the backend key
     * is read directly here; the rest feed the backend-specific config.
     */
    private static final List<String> OBJECT_STORE_REQUIRED_PROPERTIES = Arrays.asList(
            KafkaConfig.TierMetadataNamespaceProp(),
            KafkaConfig.TierBackendProp(),
            KafkaConfig.TierS3RegionProp(),
            KafkaConfig.TierS3BucketProp(),
            KafkaConfig.TierS3PrefixProp(),
            KafkaConfig.TierS3AssumeRoleArnProp(),
            KafkaConfig.TierS3CredFilePathProp(),
            KafkaConfig.TierGcsRegionProp(),
            KafkaConfig.TierGcsBucketProp(),
            KafkaConfig.TierGcsPrefixProp(),
            KafkaConfig.TierGcsCredFilePathProp(),
            KafkaConfig.TierGcsWriteChunkSizeProp(),
            KafkaConfig.TierAzureBlockBlobContainerProp(),
            KafkaConfig.TierAzureBlockBlobCredFilePathProp(),
            KafkaConfig.TierAzureBlockBlobEndpointProp(),
            KafkaConfig.TierAzureBlockBlobPrefixProp(),
            KafkaConfig.TierAzureBlockBlobAutoAbortThresholdBytesProp()
    );

    public static void main(String[] args) throws Exception {
        // The warning banner prints before argument parsing, so it appears even when the arguments
        // turn out to be invalid.
        System.out.println();
        System.out.println("!!! WARN !!!");
        System.out.println("!!! DO NOT copy downloaded objects out of cluster broker node. !!!");
        System.out.println("!!! DELETE the downloaded objects after investigation. !!!");
        System.out.println();

        System.out.println("Received cmdline args: " + Arrays.toString(args));
        ArgumentParser cliParser = createArgumentParser();
        // Missing required options make parseArgs throw; main does not catch this, so the tool
        // exits before touching any file or store.
        Namespace parsedArgs = cliParser.parseArgs(args);

        // The log dir and config path are trimmed, but the object id, type and destination are
        // used exactly as given.
        String logDir = parsedArgs.getString(LOG_DIR).trim();
        String strObjectId = parsedArgs.getString(OBJECT_ID);
        // A malformed base64 id fails here, before the store is created or the state file is
        // opened.
        UUID objectId = CoreUtils.uuidFromBase64(strObjectId);
        String strFileType = parsedArgs.getString(FILE_TYPE); // e.g. SEGMENT, OFFSET_INDEX etc
        // valueOf is case-sensitive and rejects unknown names, so "SEGMENT" works but "segment"
        // throws IllegalArgumentException.
        FileType fileType = FileType.valueOf(strFileType);
        String destPath = parsedArgs.getString(DEST_PATH);
        String objectStoreConfigFile = parsedArgs.getString("tier.config").trim();

        // prepare object store instance
        TierObjectStore objectStore = objectStore(objectStoreConfigFile);

        // parse tier state file and extract ObjectMetadata for the given objectId
        ObjectMetadata objectMetadata = getObjectMetadata(logDir, objectId);

        // This runs only after a matching metadata entry was found; any existing file at the
        // destination is overwritten.
        downloadObject(objectStore, objectMetadata, fileType, destPath);
    }

    /**
     * Each option is named through RecoveryUtils.makeArgument. All options are required except
     * tier.config.
     */
    private static ArgumentParser createArgumentParser() {
        ArgumentParser parser =
                ArgumentParsers.newArgumentParser(DownloadTieredObject.class.getName())
                        .defaultHelp(true)
                        .description("Download a tiered object");

        parser.addArgument(RecoveryUtils.makeArgument(LOG_DIR))
                .dest(LOG_DIR)
                .type(String.class)
                .required(true)
                .help(LOG_DIR_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(OBJECT_ID))
                .dest(OBJECT_ID)
                .type(String.class)
                .required(true)
                .help(OBJECT_ID_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(FILE_TYPE))
                .dest(FILE_TYPE)
                .type(String.class)
                .required(true)
                .help(FILE_TYPE_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(DEST_PATH))
                .dest(DEST_PATH)
                .type(String.class)
                .required(true)
                .help(DEST_PATH_DOC);
        // This is the only optional argument; it falls back to DEFAULT_KAFKA_PROPS_FILE.
        parser.addArgument(RecoveryUtils.makeArgument("tier.config"))
                .dest("tier.config")
                .type(String.class)
                .required(false)
                .setDefault(DEFAULT_KAFKA_PROPS_FILE)
                .help("The path to a configuration file containing the required properties");
        return parser;
    }

    /**
     * The backend property must exactly match a Backend constant name. If the key is absent,
     * valueOf receives null and throws NullPointerException.
     */
    private static TierObjectStore getObjectStore(Properties props) {
        TierObjectStore.Backend backend =
                TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStoreConfig config = TierObjectStoreUtils.generateBackendConfig(backend, props);
        // Time.SYSTEM gives the store the real wall clock.
        return TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, backend, config);
    }

    /**
     * Adds a message naming the config file and then rethrows the original IOException unchanged.
     */
    private static TierObjectStore objectStore(String objectStoreConfigFile) throws IOException {
        Properties props;
        try {
            props = Utils.loadProps(objectStoreConfigFile, OBJECT_STORE_REQUIRED_PROPERTIES);
        } catch (IOException e) {
            System.err.println("Exception while loading object store properties"
                    + " from file: " + objectStoreConfigFile);
            throw e;
        }
        TierObjectStore objectStore = getObjectStore(props);
        System.out.println("Successfully created an instance to object store."
                + " Backend: " + objectStore.getBackend().getName());
        return objectStore;
    }

    /**
     * The topic partition is parsed from the directory's own name, so logDir must be a single
     * partition directory, not the broker's data root.
     */
    private static ObjectMetadata getObjectMetadata(String logDir, UUID objectId) throws IOException {
        File dir = new File(logDir);
        TopicPartition topicPartition = MergedLog.parseTopicPartitionName(dir);
        System.out.println("TopicPartition: " + topicPartition);

        // locate tier state file within the log dir
        Optional<File> tierStateFile = Arrays.stream(Optional.ofNullable(dir.listFiles()).orElse(new File[0]))
                .filter(f -> (f.isFile() && MergedLog.isTierStateFile(f)))
                .findFirst();
        if (!tierStateFile.isPresent()) {
            throw new IllegalArgumentException("No Tier state file found at the log directory: "
                    + logDir);
        }

        return getObjectMetadata(topicPartition, tierStateFile.get(), objectId);
    }

    /**
     * Linear scan of every state entry; the first entry whose id matches is returned.
     */
    private static ObjectMetadata getObjectMetadata(TopicPartition topicPartition,
                                                    File tierStateFile,
                                                    UUID objectId)
            throws IOException {
        // try-with-resources closes the channel on every exit: a return, a thrown exception, or
        // the fall-through to the not-found error.
        try (CheckedFileIO fileChannel = CheckedFileIO.open(tierStateFile.toPath(),
                StandardOpenOption.READ)) {
            // The header is read before iteration; a missing header is reported as an empty header
            // rather than parsed further.
            Optional<Header> headerOpt = FileTierPartitionState.readHeader(fileChannel);
            if (!headerOpt.isPresent()) {
                throw new IllegalArgumentException("Empty header at the tier state file: "
                        + tierStateFile.getAbsolutePath());
            }

            // The iterator reads from the same open channel, after the header has been read.
            Optional<FileTierPartitionIterator> iteratorOpt = FileTierPartitionState.iterator(topicPartition,
                    fileChannel);
            if (!iteratorOpt.isPresent()) {
                throw new IllegalArgumentException("Empty tier state file: "
                        + tierStateFile.getAbsolutePath());
            }

            while (iteratorOpt.get().hasNext()) {
                TierObjectMetadata metadata = iteratorOpt.get().next();
                if (metadata.objectId().equals(objectId)) {
                    // Copies the stored fields into the ObjectMetadata form that
                    // TierObjectStore.getObject expects.
                    return new ObjectMetadata(metadata.topicIdPartition(),
                            metadata.objectId(),
                            metadata.tierEpoch(),
                            metadata.baseOffset(),
                            metadata.hasAbortedTxns(),
                            metadata.hasProducerState(),
                            metadata.hasEpochState(),
                            metadata.opaqueData());
                }
            }
        } catch (IOException e) {
            System.err.println("IO Exception while reading tier state file: "
                    + tierStateFile.getAbsolutePath());
            throw e;
        }

        // Reached only when iteration ends without a match. The id is re-encoded to base64 so the
        // message shows it in the same form the user passed in.
        throw new IllegalArgumentException("Object id " + CoreUtils.uuidToBase64(objectId)
                + " not found in tier state file: " + tierStateFile.getAbsolutePath());
    }

    private static void downloadObject(TierObjectStore objectStore,
                                       ObjectMetadata objectMetadata,
                                       FileType fileType,
                                       String destFilePath) throws Exception {
        // Closing the response releases the remote stream, whether the copy succeeds or fails.
        try (TierObjectStoreResponse response = objectStore.getObject(objectMetadata, fileType)) {
            InputStream stream = response.getInputStream();
            Path outFile = Paths.get(destFilePath);
            // REPLACE_EXISTING overwrites an existing file. If the parent directory does not
            // exist, Files.copy throws instead of creating it.
            Files.copy(stream, outFile, StandardCopyOption.REPLACE_EXISTING);
            // The path printed is the object's store path for the chosen file type, not the local
            // destination.
            System.out.println("Successfully copied the blob " + objectMetadata.toPath("", fileType)
                    + " to " + outFile);
        } catch (Exception ex) {
            // The broad catch only adds context to the log and rethrows, so callers still see the
            // original exception type.
            System.err.println("Exception while downloading object " + objectMetadata.toPath("", fileType));
            throw ex;
        }
    }
}
