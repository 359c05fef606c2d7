/*
 * Wraps one S3 client, built once in a static block from configured credentials, an optional
 * proxy, the endpoint and the path-style setting, and offers blocking store, copy, move, list,
 * load, delete and presigned-URL calls on it. Every instance shares that client and a static cache
 * of bucket names already checked. store first runs checkForAndCreateBucket, then puts the object.
 * The only per-instance state is lastUpdate, which loadInputStream sets. SDK exceptions reach the
 * caller, except in moveObject and copyObject, which log them and return false.
 */
package com.hp.hpl.ccs.jobserver.util.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Amazon S3 storage interface
 * 
 */
class S3StorageManager {
	private static final Log log = LogFactory.getLog(S3StorageManager.class);
	/**
	 * Set only by loadInputStream, so it stays null until a load has run on this instance; it is
	 * the one field that is not shared.
	 */
	private Date lastUpdate;
	private static AmazonS3 s3client;
	/**
	 * Holds lower-cased bucket names already confirmed or created. Values are only ever true, so a
	 * missing key means the name has not been checked yet.
	 */
	private static Map<String, Boolean> bucketMap;

	static {
		// Credentials are read from configuration once, when the class is first initialised, and
		// are shared by every instance.
		AWSCredentials creds = new BasicAWSCredentials(getKey(), getSecret());
		if (ConfigProperties.enableProxy) {
			ClientConfiguration cc = new ClientConfiguration();
			cc.setProxyHost(ConfigProperties.proxyHost);
			cc.setProxyPort(ConfigProperties.proxyPort);
			s3client = new AmazonS3Client(creds, cc);
		} else {
			s3client = new AmazonS3Client(creds);
		}
		// The endpoint override applies whether the client was built with the proxy configuration
		// or without it.
		s3client.setEndpoint(ConfigProperties.getInstance().getString("s3.endpoint"));
		// the body goes as sent (no aws-chunked signing, which s3rver would store as it came)
		s3client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(ConfigProperties.getInstance().getBoolean("s3.pathStyleAccess")).disableChunkedEncoding().build());
		bucketMap = new LinkedHashMap<String, Boolean>();
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void store(S3StorageObject obj, boolean reducedRedundancy,
			CannedAccessControlList acl) {
		// An expiry of 0 is written as the header value "0".
		store(obj, reducedRedundancy, acl, 0);
	}

	/**
	 * performs a BLOCKING publish
	 */
	public void store(S3StorageObject obj, boolean reducedRedundancy,
			CannedAccessControlList acl, int expiredMilliseconds) {
		// The bucket is ensured before the put so the upload does not target a missing bucket. The
		// cache and create use the lower-cased name, but the put below uses the name as given.
		checkForAndCreateBucket(obj.getBucketName());
		ObjectMetadata omd = new ObjectMetadata();
		omd.setContentType(obj.getContentType());
		// The length is declared from the byte array, so the SDK is told the size up front instead
		// of working it out from the stream.
		omd.setContentLength(obj.getData().length);
		// The raw millisecond count is sent as text, not as an HTTP date. For example, 3600000
		// becomes the header "3600000".
		omd.setHeader("Expires", String.valueOf(expiredMilliseconds));
		ByteArrayInputStream is = new ByteArrayInputStream(obj.getData());

		PutObjectRequest request = new PutObjectRequest(obj.getBucketName(),
				obj.getStoragePath(), is, omd);
		// When this is false, the request keeps the default storage class.
		if (reducedRedundancy) {
			request.setStorageClass(StorageClass.ReducedRedundancy);
		}
		if (acl != null) {
			request.setCannedAcl(acl);
		}
		s3client.putObject(request);
	}

	/**
	 * move the object to the destination bucket and key
	 * 
	 * @param srcBucket
	 * @param srcKey
	 * @param dstBucket
	 * @param dstKey
	 */
	public boolean moveObject(String srcBucket, String srcKey,
			String dstBucket, String dstKey) {
		try {
			// Copy must succeed before delete. If the delete fails after the copy, the object
			// exists at both keys and the method still returns false.
			s3client.copyObject(srcBucket, srcKey, dstBucket, dstKey);
			s3client.deleteObject(srcBucket, srcKey);
			return true;
		} catch (AmazonServiceException e) {
			log.error(":::[moveObject]server error,msg->" + e.getMessage(), e);
		} catch (AmazonClientException e) {
			log.error(":::[moveObject]client error,msg->" + e.getMessage(), e);
		}
		return false;
	}

	public boolean copyObject(String srcBucket, String srcKey,
			String dstBucket, String dstKey) {
		try {
			s3client.copyObject(srcBucket, srcKey, dstBucket, dstKey);
			return true;
		} catch (AmazonServiceException e) {
			log.error(":::[copyObject]server error,msg->" + e.getMessage(), e);
		} catch (AmazonClientException e) {
			log.error(":::[copyObject]client error,msg->" + e.getMessage(), e);
		}
		return false;
	}

	public List<S3ObjectSummary> listObjects(String bucket, String prefix) {
		ObjectListing oList = s3client.listObjects(bucket, prefix);
		if (oList != null) {
			List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(oList.getObjectSummaries());
			// Follows truncated listings batch by batch, so the result holds every summary under
			// the prefix, not just the first page.
			while (oList.isTruncated()) {
				oList = s3client.listNextBatchOfObjects(oList);
				summaries.addAll(oList.getObjectSummaries());
			}
			return summaries;
		}
		return null;
	}

	public void checkForAndCreateBucket(String bucketName) {
		// Lower-casing makes "Foo" and "foo" share one cache entry and one bucket.
		bucketName = bucketName.toLowerCase();
		if (bucketMap.get(bucketName) == null) {
			// S3 is asked only the first time a name is seen in this JVM. Both branches record
			// true, so later calls skip the network.
			if (s3client.doesBucketExist(bucketName)) {
				bucketMap.put(bucketName, true);
			} else {
				s3client.createBucket(bucketName);
				bucketMap.put(bucketName, true);
			}
		}
	}

	public void storePublicRead(S3StorageObject obj,
			boolean reducedRedundancy, int expiredMilliseconds) {
		store(obj, reducedRedundancy, CannedAccessControlList.PublicRead,
				expiredMilliseconds);
	}

	public InputStream loadInputStream(S3StorageObject s3Store)
			throws IOException {
		S3Object s3 = getS3Object(s3Store);

		// lastUpdate is taken from the same response whose content stream is returned; the caller
		// owns that stream and must close it.
		lastUpdate = s3.getObjectMetadata().getLastModified();
		return s3.getObjectContent();
	}

	public static ObjectMetadata getMetadata(String bucketName, String key) {
		return s3client.getObjectMetadata(bucketName, key);
	}

	public S3Object getS3Object(S3StorageObject s3Store) {
		return s3client.getObject(s3Store.getBucketName(),
				s3Store.getStoragePath());
	}

	/*
	 * Load data from storage
	 */
	public InputStream loadStream(S3StorageObject s3Store) throws IOException {
		return getS3Object(s3Store).getObjectContent();
	}

	/*
	 * Delete data for this entity.
	 */
	public void delete(S3StorageObject s3Store) {
		// An empty prefix would make the listing below match every key in the bucket, so empty and
		// null paths are refused before any listing.
		if (s3Store.getStoragePath() == null
				|| s3Store.getStoragePath().equals("")) {
			log.warn("Empty storage path passed to delete method");
			return;
		}

		// The path is used as a prefix, so "a/b" removes "a/b", "a/b.txt" and "a/bc/x". Deletion
		// follows every truncated batch.
		ObjectListing listing = s3client.listObjects(s3Store.getBucketName(),
				s3Store.getStoragePath());

		while (true) {
			List<S3ObjectSummary> objectList = listing.getObjectSummaries();
			for (S3ObjectSummary summary : objectList) {
				s3client.deleteObject(s3Store.getBucketName(),
						summary.getKey());
			}

			if (listing.isTruncated()) {
				listing = s3client.listNextBatchOfObjects(listing);
			} else {
				break;
			}
		}
	}

	/*
	 * Create a pre-signed URL for a private object with given expiration
	 * timeout. NOTE: attention to clock skew must be made, as the expiration is
	 * expected to be reported from the standpoint of
	 * third-party-downloader-machine.
	 */
	public URL getSignedUrl(S3StorageObject s3Store, Date expirationDate) {
		log.debug("PRESIGNED URL: " + s3Store.getBucketName() + "/"
				+ s3Store.getStoragePath());
		// Expiry is checked against the expirationDate given here, while the downloader's clock
		// decides when the link is refused.
		return s3client.generatePresignedUrl(s3Store.getBucketName(),
				s3Store.getStoragePath(), expirationDate);
	}

	public static String getKey() {
		return ConfigProperties.getInstance().getString("s3.accessKey");
	}

	public static String getSecret() {
		return ConfigProperties.getInstance().getString("s3.secretKey");
	}

}
