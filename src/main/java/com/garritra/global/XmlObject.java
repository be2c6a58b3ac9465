/*
 * Holds one advertisement image entry as plain strings, each set on its own; the id has a setter
 * but no getter, so only the name, URL and MD5 can be read back.
 */
package com.garritra.global;

/**
 * One advertisement image of advdescription.xml.
 */
public class XmlObject {
	private String id;
	private String image_name;
	private String image_url;
	private String image_md5;

	public void setId(String id) {
		this.id = id;
	}

	public String getImage_name() {
		return image_name;
	}

	public void setImage_name(String image_name) {
		this.image_name = image_name;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getImage_md5() {
		return image_md5;
	}

	public void setImage_md5(String image_md5) {
		this.image_md5 = image_md5;
	}
}
