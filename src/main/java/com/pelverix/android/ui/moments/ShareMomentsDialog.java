/*
 * Dialog that shows captured screenshots in a swipeable gallery, with a text box and a publish
 * button. The image paths come from the constructor or, after recreation, from the saved state
 * bundle. onCreateView builds the gallery and wires the buttons. PublishClickListener calls
 * publishPost, after sign-up when needed, and publishPost sends the text and the currently shown
 * file to MyStream with a PublishCallback that reports back to this dialog. Analytics events are
 * logged when the dialog is displayed, swiped, dismissed and posted.
 */
package com.pelverix.android.ui.moments;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.MyStream;
import com.pelverix.android.open.NPGalleryViewPager;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.touchgallery.GalleryWidget.FilePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShareMomentsDialog extends BaseDialogFragment {
   /**
    * Bundle key under which onSaveInstanceState stores imagePaths and onCreateView reads them
    * back.
    */
   private static final String STATE_IMAGE_PATHS = "imagePaths";
   
   List<String> imagePaths;
   NPGalleryViewPager gallery;
   NPEditText postText;
   
   private ImageButton closeButton;
   private TextView description;
   private NPButton publishButton;
   
   /**
    * The no-argument constructor leaves imagePaths null; the paths are then restored from the
    * saved state in onCreateView.
    */
   public ShareMomentsDialog() {
      this(null);
   }
   
   public ShareMomentsDialog(List<String> paths) {
      imagePaths = paths;
   }
   
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.np__dialog_share_moments, container, false);
      // Saved paths are read only when none were passed in, so paths given to the constructor take
      // precedence.
      if (imagePaths == null && savedInstanceState != null) {
         imagePaths = savedInstanceState.getStringArrayList(STATE_IMAGE_PATHS);
      }
      
      final FilePagerAdapter adapter = new FilePagerAdapter(getActivity(), imagePaths);
      gallery = (NPGalleryViewPager) v.findViewById(R.id.np__share_moments_gallery);

      // Landscape images get margins between the pages.
      // The orientation is taken from the first image's dimensions when that image exists.
      boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      if (!imagePaths.isEmpty()) {
         File imageFile = new File(imagePaths.get(0));
         if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without loading
            // pixels. For example, 720x1280 counts as portrait and gets no page margin, while
            // 1280x720 counts as landscape and gets one.
            options.inJustDecodeBounds = true ;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            isPortrait = options.outHeight > options.outWidth;
         }
      }
      
      if (!isPortrait) {
         gallery.setPageMargin((int) getResources().getDimension(R.dimen.np__share_moment_screenshot_margin));
      }
      
      // With clipToPadding off and equal side padding, the neighbouring pages stay visible in the
      // padded edges.
      gallery.setClipToPadding(false);
      gallery.setPadding((int) getResources().getDimension(R.dimen.np__share_moment_screenshot_gallery_padding), 0, 
         (int) getResources().getDimension(R.dimen.np__share_moment_screenshot_gallery_padding), 0);
      
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      gallery.setLayoutParams(lp);
      // Keeps up to three pages on each side of the current one built, so nearby screenshots are
      // not reloaded while swiping.
      gallery.setOffscreenPageLimit(3);
      gallery.setAdapter(adapter);
      
      gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public final void onPageSelected(int arg0) {
            Analytics.logEvent("NPA_SHARE_MOMENTS_USER_SWIPED");
         }
         
         @Override
         public final void onPageScrolled(int arg0, float arg1, int arg2) {
         }
         
         @Override
         public final void onPageScrollStateChanged(int arg0) {
         }
      });
      
      closeButton = (ImageButton) v.findViewById(R.id.np__share_moments_close_button);
      closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            Analytics.logEvent("NPA_SHARE_MOMENTS_DISMISSED");
            dismissDialog();
         }
      });
      
      description = (TextView) v.findViewById(R.id.np__share_moments_description);
      description.setText(StringLookup.getFormatted(R.string.np__string_service_share_moments_description_key));
      
      postText = (NPEditText) v.findViewById(R.id.np__share_moments_post_text);
      postText.setHint(StringLookup.getFormatted(R.string.np__string_service_share_moments_post_placeholder_key));
      
      publishButton = (NPButton) v.findViewById(R.id.np__share_moments_publish_button);
      publishButton.setText(StringLookup.getFormatted(R.string.np__string_service_share_moments_button_key));
      publishButton.setOnClickListener(new PublishClickListener(this));
      
      // The inflated view is passed to the base class as the container, and the base class's
      // return value becomes this fragment's view.
      return super.onCreateView(inflater, (ViewGroup) v, savedInstanceState);
   }
   
   @Override
   protected final String getScreenName() {
      return "ShareMoments";
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (imagePaths != null) {
         // putStringArrayList needs an ArrayList, so the paths are copied in case imagePaths is
         // some other List type.
         outState.putStringArrayList(STATE_IMAGE_PATHS, new ArrayList<String>(imagePaths));
      }
   }
   
   @Override
   public final void onResume() {
      super.onResume();
      Analytics.logEvent("NPA_SHARE_MOMENTS_DISPLAYED");
   }
   
   /**
    * Posts the entered text (or the hint when nothing was entered) with the currently shown screenshot.
    */
   void publishPost() {
      // An empty text box falls back to the hint, so the placeholder text is posted as the
      // message.
      final String text = !TextUtils.isEmpty(postText.getText()) ? postText.getText().toString() : 
         postText.getHint().toString(); 
      // When both the text and the hint are empty, nothing happens: no progress is shown and no
      // request is made.
      if (!TextUtils.isEmpty(text)) {
         showProgress(R.string.np__string_service_share_moments_status_label_key);
         Analytics.logEvent("NPA_SHARE_MOMENTS_USER_POSTED", "Arguments", text);
         // The posted file is the one at the gallery's current page index, which lines up with
         // imagePaths because the adapter was built from the same list.
         MyStream.liveObservers().createPost(
            text,
            new File(imagePaths.get(gallery.getCurrentItem())), 
            new PublishCallback(this));
      }
   }
}
