/*
 * Holds one avatar entry as Gson reads it from the "id" and "imageUrl" JSON keys; equality and
 * hashing look only at the id.
 */
package com.pelverix.android.ui.avatar;

import com.google.gson.annotations.SerializedName;

final class AvatarItem {
	
	/**
	 * Holds the avatar id.
	 */
	@SerializedName("id")
	private String id;

	/**
	 * Holds the image url
	 */
	@SerializedName("imageUrl")
	private String imageUrl;
	
	/**
	 * Returns the avatar id
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * 
	 * @return the avatar image url
	 */
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, matching equals; a null id hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		
		AvatarItem other = (AvatarItem) obj;
		// Image URLs are ignored, so two items with the same id but different URLs are equal, and
		// two items whose ids are both null are equal too.
		if (id == null) {
			if (other.id != null) return false;
		
		} else if (!id.equals(other.id)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
	    StringBuilder builder = new StringBuilder();
	    builder.append("NPAvatarItem [id=").append(id).append(", url=").append(imageUrl).append("]");
	    return builder.toString();
	}
}
