package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A single post object that can appear in a stream in any of the supported styles.
 */
public abstract class PostItem implements Serializable {
	
	/**
	 * One counter shared by every post of every subclass. Local ids start at 1.
	 */
	private static long idCounter = 0;
	
    @SerializedName("type")
    private int               type;
	@SerializedName("id")
	private String            id;
	@SerializedName("userId")
	private String            userId;
	@SerializedName("gameId")
	private String            gameId;
	@SerializedName("creationTimestamp")
	private String            creationTimestamp;
	@SerializedName("likesCount")
	private int               likesCount;
    /**
     * Kept as an int, 0 meaning not liked. updateLike writes 1 or 0.
     */
    @SerializedName("isLiked")
    private int               isLiked;
    @SerializedName("text")
    private String            text;
    @SerializedName("imageUrl")
    private String              imageUrl;
    @SerializedName("textActions")
    private List<FeedAction> textActions;
    @SerializedName("imageActions")
    private List<FeedAction> imageActions;
    @SerializedName("buttonActions")
    private List<FeedAction> buttonActions;
	
    /**
     * 0 means not yet assigned.
     */
    private long 			localId;
    
	public PostItem() {
	}
	
	/**
	 * The type of post.
	 */
    public int getType() {
        return type;
    }
	
    /**
     * String identifying this post
     */
	public String getId() {
		return id;
	}
	
	/**
	 * String identifying the player who created the post
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * String with poster name in it
	 */
	public abstract String getUserName();
	
	/**
	 * String with poster photo URL
	 */
	public abstract String getUserImageUrl();
	
	/**
	 * String with time post was created
	 */
	public String getCreationTimestamp() {
		return creationTimestamp;
	}
	
	/**
	 * Number of likes this post received
	 */
	public int getLikesCount() {
		return likesCount;
	}
	
	/**
	 * Set the likes counter for post
	 * 
	 * @param count New likes count to set
	 */
	public void setLikesCount(int count) {
	    this.likesCount = count;
	}
	
	/**
	 * Flag to indicate if current player has liked the post
	 */
	public int getLiked() {
	    return isLiked;
	}
	
	/**
	 * Set the value for isLiked flag
	 * 
	 * @param isLiked value to set
	 */
	public void setLiked(int isLiked) {
	    this.isLiked = isLiked;
	}
	
	/**
	 * Text contained in the post.
	 */
	public String getText() {
        return text;
    }
	
	/**
	 * Image URL that the post contains.
	 */
	public String getImageUrl() {
	    return imageUrl;
	}
	
	/**
	 * Action array that should be triggered from the post photo (Image).
	 */
	public List<FeedAction> getImageActions() {
        return imageActions;
    }
	
	/**
	 * Action array that should be triggered from the post text.
	 */
    public List<FeedAction> getTextActions() {
        return textActions;
    }
    
    /**
     * Action array that should be triggered from the post buttons.
     */
    public List<FeedAction> getButtonActions() {
        return buttonActions;
    }
	
    /**
     * Generated number for this post
     */
    public long getLocalId() {
        // Assigned on first call and then kept: the first post asked gets 1, the next gets 2. The
        // field is not transient, so a post restored through Java serialization keeps its number.
        if (localId == 0) {
            localId = ++idCounter;
        }
        
        return localId;
    }
    
    /**
     * Updates the like flag / count in this post.
     * 
     * @param isLiked Indication if post is now marked as liked or not
     * @param count Current likes count on the post
     */
	public void updateLike(boolean isLiked, int count) {
	    // Stores the boolean in the same 1/0 int form as the isLiked field.
	    this.isLiked = isLiked ? 1 : 0;
        this.likesCount = count;
	}
			
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is the server id only. Two copies of the same post with different like counts
        // are equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a GamePostItem never equals another PostItem subclass that has the
        // same id.
        if (getClass() != obj.getClass())
            return false;
        PostItem other = (PostItem) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NPPostItem [PoatId=" + id + ", postType="
                + type + ", gameId=" + gameId + ", playerId=" + userId + "]";
    }
}
