/*
 * Lets the user get an avatar from a context menu that offers camera capture, a gallery image or a
 * preset from AvatarDialog. Camera and gallery results come back through ActivityResultDispatcher
 * and go to CropStarter on the UI thread; CropResultListener then saves the crop into photoFile
 * and reports it through ImageReadyTask. A preset choice skips cropping and goes straight to
 * onImageCropped, and each failed or abandoned path ends in onCancel. The package-private fields
 * are the state those helper classes read.
 */
package com.pelverix.android.ui.avatar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.ActivityResultDispatcher;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.registration.AvatarChoice;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Provide a platform for the user to pick the avatar image.
 * parent must impl {@link DialogHost}
 */
public final class AvatarPicker<T extends Fragment & DialogHost> {

	/**
	 * Enum of image source.
	 */
	public static enum ImageSource {
		/**
		 * toString returns the code string, not the constant name, so SAVED_PHOTOS prints as "0".
		 */
		SAVED_PHOTOS("0"),
		CAMERA_ROLL("1");
		
		private String value;
		private ImageSource(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	
	/**
	 * Passed with each launch to ActivityResultDispatcher, together with the listener for that
	 * result.
	 */
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 101;
	private static final int REQUEST_CODE_SELECT_IMAGE = 100;
	
	/**
	 * Item ids for the context menu; the order argument given with them in menu.add places the
	 * items at 0, 1 and 2.
	 */
	private static final int MENU_CODE_TAKE_PHOTO = 100;
	private static final int MENU_CODE_SELECT_PHOTO = 200;
	private static final int MENU_CODE_SELECT_AVATAR = 300;
	
	private final T owner;
	private final Activity activity;
	final FragmentManager fragmentManager;
	final PickerListener listener;
	
	/**
	 * Supplies the compress format and quality; read here for the temp file suffix and by
	 * CropResultListener when saving.
	 */
	final UserSettings.AvatarSettings imageSource;
	/**
	 * Created lazily on the first camera pick or crop save and then kept, so each later capture or
	 * crop writes to the same cache file.
	 */
	File photoFile = null;
	
	public AvatarPicker(T owner, UserSettings.AvatarSettings imageSource, PickerListener listener) {
		this.owner = owner;
		this.listener = listener;
		this.imageSource = imageSource;
		// The activity and child fragment manager are captured once, so the owner has to be
		// attached to its activity when the picker is built.
		this.activity = owner.getActivity();
		this.fragmentManager = owner.getChildFragmentManager();
	}
	
	public void populateContextMenu(ContextMenu menu) {
		// Options appear only for intents some app can handle; when neither camera nor gallery is
		// usable, no item is added and the avatar dialog opens right away instead.
		boolean canTakePhoto = canResolve(createCameraIntent());
		boolean canSelectPhoto = canResolve(createGalleryIntent(activity));
		
		if (canTakePhoto) {
			MenuItem item = menu.add(
					Menu.NONE, MENU_CODE_TAKE_PHOTO, 0,
					StringLookup.getFormatted(R.string.np__string_service_profile_edit_option_take_photo_key));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The intent is checked again at click time; if nothing handles it, the
					// listener gets a cancel.
					Intent intent = createCameraIntent();
					if (canResolve(intent)) {
						// create temp file to hold the image capture result.
						if (photoFile == null) {
							// If the temp file cannot be created, createTempFile returns null and
							// this click launches nothing.
							photoFile = createTempFile(imageSource.getCompressFormat());
						}
						
						if (photoFile != null) { 
							// EXTRA_OUTPUT has the camera app write the image into photoFile,
							// which is why the result is judged by the file existing rather than
							// by the returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							ActivityResultDispatcher.getInstance().startForResult(
									activity, intent, REQUEST_CODE_CAPTURE_IMAGE,
									new ActivityResultDispatcher.ResultListener() {
										@Override
										public void onResult(int resultCode, Intent data) {
											if (resultCode == Activity.RESULT_OK && 
													photoFile != null &&
													photoFile.exists()) {
												Uri uri = Uri.fromFile(photoFile);
												if (uri == null) {
													AvatarPicker.this.notifyCancel(true);
													
												} else {
													// Cropping starts on the UI thread, tagged
													// CAMERA_ROLL so the final onImageReady reports
													// where the image came from.
													Task.call(
															new CropStarter(AvatarPicker.this, uri, AvatarPicker.ImageSource.CAMERA_ROLL),
															Task.UI_THREAD_EXECUTOR);
												}
												
											} else {
												AvatarPicker.this.notifyCancel(true);
											}
										}
									});
						}
						
					} else {
						notifyCancel(true);
					}
					
					// Returning false does not consume the click, so the menu's normal handling
					// still runs.
					return false;
				}
			});
		}
		
		if (canSelectPhoto) {
			MenuItem item = menu.add(
					Menu.NONE, MENU_CODE_SELECT_PHOTO, 1,
					StringLookup.getFormatted(R.string.np__string_service_profile_edit_option_select_photo_key));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = createGalleryIntent(activity);
					if (canResolve(intent)) {
						ActivityResultDispatcher.getInstance().startForResult(
								activity, intent, REQUEST_CODE_SELECT_IMAGE,
								new ActivityResultDispatcher.ResultListener() {
									@Override
									public void onResult(int resultCode, Intent data) {
										Uri uri = null;
										// Only RESULT_OK with a returned intent carrying a URI
										// leads to cropping, tagged SAVED_PHOTOS; any other
										// outcome cancels.
										if (resultCode == Activity.RESULT_OK && data != null) {
											uri = data.getData();
										}
										
										if (uri != null) {
											if (uri == null) {
												notifyCancel(true);
											} else {
												Task.call(
														new CropStarter(AvatarPicker.this, uri, AvatarPicker.ImageSource.SAVED_PHOTOS),
														Task.UI_THREAD_EXECUTOR);
											}
											
										} else {
											notifyCancel(true);
										}
									}
								});
						
					} else {
						notifyCancel(true);
					}
					
					return false;
				}
			});
		}
		
		if (!canTakePhoto && !canSelectPhoto) {
			showAvatarDialog();
			
		} else {
			MenuItem item = menu.add(
					Menu.NONE, MENU_CODE_SELECT_AVATAR, 2,
					StringLookup.getFormatted(R.string.np__string_service_profile_edit_option_select_avatar_key));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showAvatarDialog();
					return false;
				}
			});
		}
	}
	
	/**
	 * Posts onCancel to the UI thread so callers on any thread reach the listener there; without a
	 * listener nothing happens.
	 */
	void notifyCancel(boolean friendly) {
		if (listener != null) {
			Task.call(new Callable<Void>() {
				@Override
				public Void call() {
					listener.onCancel();
					return null;
				}
				
			}, Task.UI_THREAD_EXECUTOR);
		}
	}
	
	// Checks whether an activity can handle the given intent.
	@SuppressLint("NewApi")
	private boolean canResolve(Intent intent) {
		// A null intent, which createGalleryIntent gives without storage permission, counts as not
		// resolvable.
		if (intent == null) {
			return false;
		}
		
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			return true;
		}
		return false;
	}
	
	private static Intent createCameraIntent() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	@SuppressLint("InlinedApi")
	private static Intent createGalleryIntent(Activity activity) {
		// Below KitKat any image is requested with GET_CONTENT; from KitKat on, ACTION_PICK on
		// external images is used only when read or write storage permission is granted, and
		// otherwise null hides the gallery option.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			return intent;
			
		} else {
			if (hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
					|| hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Intent intent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				return intent;
			}
		}
		
		return null;
	}

	private static boolean hasPermission(Activity activity, String permission) {
		if (activity == null) {
			return false;
		}
		
		// Checks the permission against this app's own package name; a null activity counts as not
		// granted.
		if (activity.getPackageManager().checkPermission(permission, activity.getPackageName()) ==
        		PackageManager.PERMISSION_GRANTED
        	) {
			return true;
        }
		return false;
	}

	private void showAvatarDialog() {
		AvatarDialog dialog = new AvatarDialog();
		dialog.setCallback(new AvatarDialog.Callback() {
			@Override
			public void onAvatarSelected(final AvatarChoice choice) {
				// A preset needs no crop or file, so it goes straight to onImageCropped on the UI
				// thread; a null choice is treated as a cancel.
				if (choice != null) {
					if (listener != null) {
						Task.call(new Callable<Void>() {
							@Override
							public Void call() {
								listener.onImageCropped(choice);
								return null;
							}
							
						}, Task.UI_THREAD_EXECUTOR);
					}
					
				} else {
					AvatarPicker.this.notifyCancel(true);
				}
			}

			@Override
			public void onCancelled() {
				// user canceled the operation.
				AvatarPicker.this.notifyCancel(true);
			}
		});

		// The owner's DialogHost opens the dialog under the AvatarDialog.TYPE tag.
		owner.openDialog(dialog, AvatarDialog.TYPE, null);
	}
	
	/**
	 * Provide the temp file that will be used for
	 * storing images.
	 */
	File createTempFile(Bitmap.CompressFormat format) {
		File tempDir = activity.getCacheDir();
		try {
			// Creates an "npa"-prefixed file in the app cache directory, with a .png suffix for
			// PNG and .jpeg for any other format; an IOException is logged and gives null.
			File temp = File.createTempFile(
					"npa", (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpeg"), tempDir);
	        temp.deleteOnExit();
	        temp.setWritable(true, false);
	        return temp;
			
		} catch (IOException e) {
			NPLog.e("Failed to create temp file for avatar chose with error: " + e);
			return null;
		}
	}
	
	
	// listener for the picker results.
	public static interface PickerListener {
		
		/**
		 * onCancel covers every abandoned or failed path, onImageReady delivers a saved crop with
		 * its file, bitmap and source, and onImageCropped delivers a preset choice.
		 */
		public void onCancel();
		public void onImageReady(File image, Bitmap bitmap, ImageSource source);
		public void onImageCropped(AvatarChoice choice);
	}
}
