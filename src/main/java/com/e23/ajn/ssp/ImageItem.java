/*
 * One image: id, thumbnail path, full path and a selection flag.
 */
package com.e23.ajn.ssp;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
