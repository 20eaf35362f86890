/*
 * Named group of image items; count is set apart from imageList.
 */
package com.e23.ajn.ssp;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
