package com.pelverix.android.ui.stream;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.pelverix.android.R;
import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.feed.FeedAction;
import com.pelverix.android.feed.GamePostItem;
import com.pelverix.android.feed.GeneralStream;
import com.pelverix.android.feed.PostItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.ActionLauncher;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.common.DialogUtils;
import com.pelverix.android.ui.common.FullscreenProgressDialog;
import com.pelverix.android.ui.invite.ShareManager;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles post actions by the post item.
 * 
 */
public abstract class StreamActionsHandler<T extends Fragment & DialogHost> {
	
    /**
     * Notified when {@link StreamActionsHandler#toggleLike(PostItem, boolean, LikeResultListener)} is done.
     *
     */
    public interface LikeResultListener {
    	
    	/**
    	 * Notifies {@link LikeResultListener} that {@link StreamActionsHandler#toggleLike(PostItem, boolean, LikeResultListener)} is done.  
    	 */
        void onResult(boolean isLiked, int numberOfLikes);
        
    }
    
    /**
     * Returns the ad provider used for install actions.
     */
    protected abstract NPAdClickContext getAdProvider(); 
    
    /**
     * Held weakly so that pending network and sign-up callbacks do not keep a removed fragment
     * alive.
     */
    private final WeakReference<T> fragmentRef;
    private final Context context;

    /**
     * Returns the fragment only while it is still referenced and added. Otherwise it returns null,
     * so every UI step must check the result.
     */
    final T getActiveFragment() {
        T f = fragmentRef.get();
        if (null != f && f.isAdded()) {
            return f;
        }
        return null;
    }

    /**
     * Constructor.
     * 
     * @param fragment The fragment which view the stream.
     * @param context The context.
     */
    public StreamActionsHandler(T fragment, Context context) {
        fragmentRef = new WeakReference<T>(fragment);
        this.context = context;
    }

	/**
	 * Handles given post actions, calls
	 * {@link StreamActionsHandler#performAction(PostItem, FeedAction, StreamItemHolder.PostSelectListener)}
	 * for each action, until it will handle an action.
	 * 
	 * @param postData
	 *            The post.
	 * @param actions
	 *            The post actions to handle.
	 * @param listener
	 *            The {@link StreamItemHolder.PostSelectListener} to register on each action.
	 */
    public final void handleActions(final PostItem postData, final List<FeedAction> actions, final StreamItemHolder.PostSelectListener listener) {

        // A null action list is ignored without a log entry. A null post is logged.
        if (null == actions) {
            return;
        }

        if (null == postData) {
            NPLog.e("NPPostActionsHandler - post is null");
            return;
        }

        // List order is priority. The first action that performAction reports as handled stops the
        // loop. Unsupported types return false, so the next action is tried.
        boolean actionHandled;
        for (FeedAction action : actions) {
            actionHandled = performAction(postData, action, listener);
            if (actionHandled) {
                // stopping once we found handled action
                break;
            }
        }

    }

	/**
	 * Handles given post action.
	 * 
	 * @param postData
	 *            The post.
	 * @param action
	 *            The post action to handle.
	 * @return True - if the action can be handled.
	 */
    public final boolean handleAction(final PostItem postData, final FeedAction action) {
        return performAction(postData, action, null);
    }

	/**
	 * Handles given post action, and sets listener to handle the post after
	 * action has been handled.
	 * 
	 * @param postData
	 *            The post.
	 * @param action
	 *            The post action to handle.
	 * @param listener
	 *            The {@link StreamItemHolder.PostSelectListener} to set.
	 * @return True - if the action can be handled.
	 */
    public final boolean performAction(final PostItem postData, final FeedAction action, final StreamItemHolder.PostSelectListener listener) {
        if (null == postData) {
            NPLog.e("NPPostActionsHandler - post is null");
            return false;
        }

        if (null == action) {
            NPLog.e("NPPostActionsHandler - action is null");
            return false;
        }

        // Every listed type returns true, even when the fragment is gone and nothing is shown.
        // Only types not listed fall through to false.
        switch (action.getActionType()) {
        case SHARE:
        	Analytics.logEvent("NPA_STREAM_TAPPED_EXTERNAL_SHARE");
            ShareManager.getInstance().share(null, ShareManager.ShareKind.STREAM);
            return true;

        case INSTALL:
            Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_START");
            // Returns true at once. The download result arrives later through the listener, and a
            // failure is only logged to analytics.
            AdDownloader.getInstance().download(postData.getType(), postData.getId(), getAdProvider(), new AdDownloader.AdDownloadListener() {
				
				@Override
				public void onSuccess(String packageName, String clickThroughUrl) {
					Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_SUCCEED");
					// Uses the context given to the constructor rather than the fragment, so this
					// still runs after the fragment is detached.
					ActionLauncher.openUriOrFallback(context, packageName, clickThroughUrl);
				}

				@Override
				public void onFailure() {
					Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_FAILED");
				}
			});
            
            return true;

        // Shows the post's image in a full-page dialog. The action's web view URL is not used
        // here.
        case OPEN_WEB_VIEW:
            T fragment = getActiveFragment();
            if (null != fragment) {
                FullPageImageDialog d = new FullPageImageDialog();
                d.setImageUrl(postData.getImageUrl());
                fragment.openDialog(d, "StreamFullPageImage", null);
            }
            return true;

        case OPEN_POST_DETAILS:
            fragment = getActiveFragment();
            if (null != fragment) {
                final T f = fragment;
                // The progress dialog is shown before the fetch and dismissed in both callbacks.
                final FullscreenProgressDialog p = DialogUtils.showProgressDialogRes(f.getActivity(), R.string.np__string_service_status_loading_label_key);
                GeneralStream.liveObservers().fetchPostDetails(postData.getId(), new GeneralStream.PostDetailsCallback() {
                    @Override
                    public void onSuccess(final GamePostItem post) {
                        if (null != p) {
                            p.dismiss();
                        }

                        // Looked up again because the fragment may have been removed while the
                        // request was in flight.
                        T fragment = getActiveFragment();
                        if (null != fragment) {
                            FullPageStoryDialog d = new FullPageStoryDialog();
                            d.setStory(post);
                            // The select listener fires only when the story dialog closes, and it
                            // receives the fetched post. That lets the caller copy fresh like data
                            // into its own post.
                            fragment.openDialog(d, d.getTag(), new DialogHost.DialogCloseListener() {
                                @Override
                                public void onDialogClosed() {
                                    if (null != listener) {
                                        listener.onSelected(post);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        NPLog.e("Failed to fetch post details");

                        if (null != p) {
                            p.dismiss();
                        }

                        T fragment = getActiveFragment();
                        if (null != fragment) {
                            DialogUtils.showAlertById(fragment.getActivity(), 0, R.string.np__string_service_full_story_status_failed_to_fetch_post_details_label_key, 0,
                                    0, null, null);
                        }
                    }
                });
            }
            return true;

        case CREATE_MATCH:
        	Analytics.logEvent("NPA_STREAM_TAPPED_CHALLENGE");
            // Unregistered users go through sign-up first. The quick-play screen opens only if
            // sign-up returns CONFIRMED.
            if (Backend.getInstance().getFacade().isSessionValid()) {
                openTags(postData.getUserId(), postData.getType(), postData.getId());
            } else {
                T f = getActiveFragment(); 
                if(null != f) {
                    RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.CHALLENGE_BUDDY, f, new RegistrationLauncher.ResultCallback() {
                        @Override
                        public void onResult(int statusCode) {
                            if (statusCode == ConfirmResults.CONFIRMED) {
                                openTags(postData.getUserId(), postData.getType(), postData.getId());
                            }
                        }
                    });
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Toggles the like option for the given post.
     * 
     * @param post
     *            The post to toggle the like.
     * @param isLiked
     *            The like status to request for the post.
     * @param listener
     *            The {@link LikeResultListener} to set on operation done.
     */
    public final void toggleLike(final PostItem post, final boolean isLiked, final LikeResultListener listener) {
        // The listener must be non-null. It is called without a check when the like succeeds.
        if (null == post) {
            NPLog.e("NPPostActionsHandler - post is null");
            return;
        }

        // One callback serves both the direct path and the after-sign-up path. On failure the
        // listener is not called, so the footer keeps its previous state.
        final GeneralStream.LikeCallback callback = new GeneralStream.LikeCallback() {
            @Override
            public void onLiked(boolean isLiked, int numberOfLikes) {
                listener.onResult(isLiked, numberOfLikes);
            }

            @Override
            public void onFailure() {
                T fragment = getActiveFragment();
                if (null != fragment) {
                    DialogUtils.showAlertById(fragment.getActivity(), 0, R.string.np__string_service_general_no_network_dialog_text_key, 0, 0, null, null);
                }
            }
        };

        // If sign-up does not return CONFIRMED, no like is sent and the callback never runs.
        if (Backend.getInstance().getFacade().isSessionValid()) {
            sendLike(post, isLiked, callback);
        } else {
            T fragment = getActiveFragment();
            if (null != fragment) {
                RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.LIKE, fragment, new RegistrationLauncher.ResultCallback() {
                    @Override
                    public void onResult(int statusCode) {
                        if (statusCode == ConfirmResults.CONFIRMED) {
                            sendLike(post, isLiked, callback);
                        }
                    }
                });
            }

        }
    }

    /**
     * Opens the profile of the user which created the post.
     * 
     * @param post
     *            The post.
     */
    public final void openProfile(final PostItem post) {
        // The post must be non-null. Nothing happens if the fragment is no longer added.
        T fragment = getActiveFragment();
        if (null != fragment) {
            final FullscreenProgressDialog p = DialogUtils.showProgressDialogRes(fragment.getActivity(), R.string.np__string_service_status_loading_label_key);
            ProfileDialogs.showProfileFor(post.getUserId(), fragment, new ProfileDialogs.OnProfileResultListener() {

                @Override
                public void onProfileResult(int result) {
                    // The progress dialog is dismissed for every result. Only FAILED shows
                    // an alert.
                    if (null != p) {
                        p.dismiss();
                    }

                    if (result == ConfirmResults.FAILED) {
                        // some error
                        T fragment = getActiveFragment();
                        if (null != fragment) {
                            DialogUtils.showAlertById(fragment.getActivity(), 0, R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key, 0, 0, null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * isLiked is the state to request, not the current one. True sends a like and false removes
     * it.
     */
    private static void sendLike(PostItem post, boolean isLiked, GeneralStream.LikeCallback callback) {
        if (isLiked) {
            Analytics.logEvent("NPA_STREAM_TAPPED_LIKE");
            GeneralStream.liveObservers().likePost(post, true, callback);
        } else {
            Analytics.logEvent("NPA_STREAM_TAPPED_DISLIKE");
            GeneralStream.liveObservers().likePost(post, false, callback);
        }
    }

    /**
     * Quick play is launched with a one-element list holding the post author's user id, plus the
     * post type and id.
     */
    private void openTags(String userId, int type, String id) {
        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(userId);
        T fragment = getActiveFragment();
        if (null != fragment) {
            QuickPlayLauncher.launch(fragment, userIds, type, id);
        }
    }

}
