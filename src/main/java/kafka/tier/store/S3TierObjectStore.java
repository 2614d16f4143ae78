/*
 * Fetches tiered objects from an S3 bucket. The constructor builds a credentials provider in two
 * stages: first, optionally, from a profile-format credentials file, and then, optionally, an STS
 * assume-role provider that signs its calls with the first stage. It builds one S3Client with the
 * result, and getObject issues a GetObject for the bucket and toPath's key and returns the
 * response stream.
 */
package kafka.tier.store;

import java.nio.file.Paths;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

/** Credentials from the file (AWS profile format) if set, else the default chain; they may assume a role. */
public class S3TierObjectStore implements TierObjectStore {
    private final TierObjectStoreConfig config;
    private final S3Client client;

    public S3TierObjectStore(TierObjectStoreConfig config) {
        this.config = config;
        // The same region serves both the STS client and the S3 client.
        Region region = Region.of(config.region());
        // The file is read as a credentials-type profile file, and the provider picks a profile
        // from it; the test's file has only [default].
        AwsCredentialsProvider credentials = config.credFilePath() == null
                ? null
                : ProfileCredentialsProvider.builder().profileFile(ProfileFile.builder()
                        .content(Paths.get(config.credFilePath())).type(ProfileFile.Type.CREDENTIALS).build()).build();
        if (config.assumeRoleArn() != null) {
            // STS is called with the first-stage provider, or with the default chain when that
            // provider is null, so those credentials must be allowed to assume the role.
            StsClient sts = StsClient.builder().region(region).credentialsProvider(credentials).build();
            // refreshRequest makes the provider issue AssumeRole again when the session
            // credentials run out; the session name is fixed.
            credentials = StsAssumeRoleCredentialsProvider.builder().stsClient(sts)
                    .refreshRequest(r -> r.roleArn(config.assumeRoleArn()).roleSessionName("DownloadTieredObject"))
                    .build();
        }
        // The provider here is the file-based one, the assume-role one, or null for the default
        // chain.
        client = S3Client.builder().region(region).credentialsProvider(credentials).build();
    }

    @Override
    public Backend getBackend() {
        return Backend.S3;
    }

    @Override
    public TierObjectStoreResponse getObject(ObjectMetadata objectMetadata, FileType fileType) {
        // The returned response stream is itself an InputStream, so it is wrapped directly, and
        // closing the response ends the download.
        return new TierObjectStoreResponse(client.getObject(r -> r.bucket(config.bucket())
                .key(objectMetadata.toPath(config.prefix(), fileType))));
    }
}
