package com.hp.hpl.ccs.jobserver.util.aws;

import com.hp.hpl.ccs.helper.ConfigProperties;

/**
 * An object to store in S3: bucket, key (storage path), content type and bytes.
 */
public class S3StorageObject {

	private String bucketName;

	private String storagePath;

	private String contentType;

	private byte[] data;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * The object's public URL, in the form of S3Util.getAwsRootUrl(): the bucket's root plus the
	 * storage path.
	 */
	public String getAwsUrl() {
		return String.format(ConfigProperties.getInstance().getString("s3.rootUrl"), bucketName) + storagePath;
	}
}
