/*
 * Serializable pair of a phone string and an integer type tag.
 */
package com.selbevia.bazarkg.models;

import java.io.Serializable;

public class UserPhoneItem implements Serializable {

	public String data;
	public int type;

	public UserPhoneItem(String data, int type) {
		this.data = data;
		this.type = type;
	}
}
