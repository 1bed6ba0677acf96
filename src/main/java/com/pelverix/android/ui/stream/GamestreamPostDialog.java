/*
 * Composes a new stream post from text plus an optional screenshot chosen from the moments that
 * ScreenshotManager keeps. The done button appears only once the text field is non-empty. Pressing
 * it creates the post at once when the session is valid, or first opens sign-up and creates the
 * post after a confirmed result. A progress indicator covers the upload: success resets push
 * badges and dismisses, and failure shows a no-network message. A dummy text field takes focus on
 * resume and after the picker closes, and it forwards that focus to the real input so the keyboard
 * opens there.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.Backend;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.MyStream;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.push.PushNotificationManager;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.common.ImageBlur;
import com.pelverix.android.ui.moments.ScreenshotManager;
import com.pelverix.android.ui.registration.RegistrationLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * The dialog used to present the game-stream post dialog, which is used
 * to create new posts.
 * 
 */
public final class GamestreamPostDialog extends BaseDialogFragment implements View.OnFocusChangeListener {

	private ImageButton doneButton;
	private ImageButton backButton;
	/**
	 * Set from a picked moment path and cleared by resetSelectedImage. While it is non-null, the
	 * post carries that image.
	 */
	Uri selectedUri = null;
	/**
	 * Rebuilt from selectedUri on each done press, and null when no image is selected.
	 */
	File selectedFile;
	private ImageButton uploadButton;
	private NPImageView selectedImage;
	private ImageButton cancelSelectedButton;
	private View selectedImageLayout;
	NPEditText textInput;
	/**
	 * Never the typing target: onFocusChange hands any focus change on it to textInput.
	 */
	private NPEditText dummyText;
	/**
	 * Computed once in onCreateView from the screenshot count. It decides whether the upload
	 * button gets a listener at all.
	 */
	private boolean hasMoments = false;
	private NPCircularImageView profileImage;

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hasFocus is not checked, so both gaining and losing focus on dummyText move focus to
		// textInput.
		if (v == dummyText) {
			focusAndShowKeyboard(textInput);
		}
	}

	@Override
	protected String getScreenName() {
		return "GamestreamPost";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.np__dialog_game_stream_post, container, false);

		profileImage = (NPCircularImageView) root.findViewById(R.id.np__game_stream_dialog_user_profile_image);
		textInput = (NPEditText) root.findViewById(R.id.np__game_stream_post_dialog_text);
		dummyText = (NPEditText) root.findViewById(R.id.np__game_stream_post_dialog_dummy_text);
		dummyText.setOnFocusChangeListener(this);
		
		backButton = (ImageButton) root.findViewById(R.id.np__game_stream_post_dialog_back_button);
		doneButton = (ImageButton) root.findViewById(R.id.np__game_stream_post_dialog_done_button);
		// Stays hidden until the text watcher sees non-empty text.
		doneButton.setVisibility(View.GONE);
		uploadButton = (ImageButton) root.findViewById(R.id.np__game_stream_post_dialog_upload_image_button);

		selectedImageLayout = root.findViewById(R.id.np__game_stream_post_dialog_selected_image_layout);
		selectedImage = (NPImageView) root.findViewById(R.id.np__game_stream_post_dialog_selected_image);
		cancelSelectedButton = (ImageButton) root.findViewById(R.id.np__game_stream_post_dialog_selected_image_cancel_button);

		// A signed-out user gets the default profile image. A signed-in user without an image URL
		// keeps the image from the layout.
		if (Backend.getInstance().getFacade().isSessionValid()) {
			final String imageUrl = UserManager.getInstance().getSettings().userDetails.imageUrl;

			if (imageUrl != null) {
				ImageLoader.getInstance().load(imageUrl, profileImage, ImageLoader.ScaleMode.NONE);
			}
		} else {
			profileImage.setImageDrawable(getResources().getDrawable(R.drawable.np__ic_default_player_profile));
		}
		/*
		 * Set default input hint text
		 */
		textInput.setHint(StringLookup.getFormatted(R.string.np__string_service_post_description_key));
		textInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_POST_FOCUS_ON_TEXT");
			}
		});

		
		textInput.addTextChangedListener(new TextWatcher() {
			// Belongs to this watcher instance, so the filled-text event is logged at most once
			// each time the view is created.
			private boolean filledTextTracked = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!filledTextTracked) {
					Analytics.logEvent("NPA_POST_FILLED_TEXT");
					filledTextTracked = true;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Follows the current text, so clearing the field hides done again.
				if (!TextUtils.isEmpty(editable)) {
					doneButton.setVisibility(View.VISIBLE);
				} else {
					doneButton.setVisibility(View.GONE);
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_POST_CANCELLED");
				dismissDialog();
			}
		});

		// Kept so the nested listener can pass this fragment to the sign-up launcher.
		final GamestreamPostDialog dialog = this;

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Backend.getInstance().getFacade().isSessionValid()) {
					String postDescription = textInput.getText().toString();
					// An empty description logs a cancel and sends nothing.
					if(!TextUtils.isEmpty(postDescription) ) {
						Analytics.logEvent("NPA_POST_APPROVED");
						// For a moment picked at a plain path such as /x/shot.png, Uri.parse gives
						// a Uri whose getPath returns the same path, so the File points at that
						// screenshot.
						if (selectedUri != null) {
							selectedFile = new File(selectedUri.getPath());
						} else {
							selectedFile = null;
						}

						// Shown before the request, and hidden again by both callbacks whatever
						// the outcome.
						showProgress(R.string.np__string_service_post_status_label_key);

						MyStream.liveObservers().createPost(postDescription, selectedFile, new MyStream.CreatePostCallback() {

							@Override
							public void onSuccess() {
								hideProgress();
								// The badge reset is posted as a task on the UI thread executor
								// instead of being run inline in the callback.
								Task.call(new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										PushNotificationManager.getInstance().resetBadges();
										return null;
									}
								}, Task.UI_THREAD_EXECUTOR);
								
								// Goes through the override below, which also hides the keyboard.
								dismissDialog();
							}

							@Override
							public void onFailure() {
								hideProgress();
								// The dialog stays open with the text and image kept, so the user
								// can press done again.
								showOkMessage(R.string.np__string_service_general_no_network_dialog_text_key);
							}
						});
					} else {
						Analytics.logEvent("NPA_POST_CANCELLED");
					}
				} else {
					// Without a valid session the post waits for sign-up. Only a CONFIRMED result
					// goes on, and it repeats the same create steps with the text as it reads at
					// that moment.
					RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.POST, dialog, new RegistrationLauncher.ResultCallback() {

						@Override
						public void onResult(int resultCode) {
							if (resultCode == ConfirmResults.CONFIRMED) {
								String postDescription = textInput.getText().toString();
								if(!TextUtils.isEmpty(postDescription) ) {
									Analytics.logEvent("NPA_POST_APPROVED");
									if (selectedUri != null) {
										selectedFile = new File(selectedUri.getPath());
									} else {
										selectedFile = null;
									}

									showProgress(R.string.np__string_service_post_status_label_key);

									MyStream.liveObservers().createPost(postDescription, selectedFile, new MyStream.CreatePostCallback() {

										@Override
										public void onSuccess() {
											hideProgress();
											Task.call(new Callable<Void>() {

												@Override
												public Void call() throws Exception {
													PushNotificationManager.getInstance().resetBadges();
													return null;
												}
											}, Task.UI_THREAD_EXECUTOR);
											
											dismissDialog();
										}

										@Override
										public void onFailure() {
											hideProgress();
											showOkMessage(R.string.np__string_service_general_no_network_dialog_text_key);
										}
									});
								} else {
									Analytics.logEvent("NPA_POST_CANCELLED");
								}
							}
						}
					});
				}

			}
		});

		final ScreenshotManager manager = ScreenshotManager.getInstance();

		// A null manager counts as having no moments, so the upload button gets no listener.
		hasMoments = manager != null ? (manager.getCount() > 0) : false;


		if (hasMoments) {
			// Starts with no image: the upload button is visible and the preview layout is
			// invisible.
			resetSelectedImage();

			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.logEvent("NPA_POST_SELECT_MOMENT_PRESSED");
					// An empty queue opens no picker.
					final Queue<String> paths = manager.getScreenshotPaths();
					if (!paths.isEmpty()) {
						final MomentPickerDialog picker = new MomentPickerDialog();
						// The picker gets its own list built from the queue's current paths.
						picker.setMoments(new ArrayList<String>(paths));
						picker.setListener(new MomentPickerDialog.MomentSelectListener() {

							@Override
							public void onMomentSelected(String path) {
								if (path != null) {
									final File file = new File(path);
									// getDimension returns pixels as a float, which is truncated
									// for decodeScaled; for example, 96.7 becomes 96.
									final float sizeFloat = getActivity().getResources().getDimension(R.dimen.np__game_stream_post_dialog_selected_picture_size);
									final int size = (int) sizeFloat;
									Bitmap bitmap = ImageBlur.decodeScaled(file, size);
									// If decoding fails, the earlier selection, if any, stays as
									// it was.
									if (bitmap != null) {
										uploadButton.setVisibility(View.INVISIBLE);
										selectedImageLayout.setVisibility(View.VISIBLE);
										selectedUri = Uri.parse(path);
										selectedImage.setImageBitmap(bitmap);

										cancelSelectedButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Analytics.logEvent("NPA_POST_SELECTED_MOMENT_CANCELLED");
												resetSelectedImage();
											}
										});
									}
								}

								// Runs whether or not a path came back, so the keyboard returns
								// after a selection.
								focusAndShowKeyboard(dummyText);

							}

						});
						
						// The close listener refocuses too, which covers the picker closing
						// without a selection.
						openDialog(picker, picker.getTag(), new DialogHost.DialogCloseListener() {
							
							@Override
							public void onDialogClosed() {
								focusAndShowKeyboard(dummyText);
							}
						});
					}
				}

			});
		}

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}

	@Override
	public void dismissDialog() {	
		// Hide the keyboard
		final InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.dismissDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Focus goes through dummyText, whose listener forwards it to textInput.
		focusAndShowKeyboard(dummyText);
		Analytics.logEvent("NPA_POST_DISPLAYED");
	}

	/**
	 * Called at start and from the cancel button. The preview bitmap stays in selectedImage but is
	 * hidden, and the next done press sends no file.
	 */
	private void resetSelectedImage() {
		uploadButton.setVisibility(View.VISIBLE);
		
		selectedImageLayout.setVisibility(View.INVISIBLE);
		
		selectedUri = null;
	}
}
