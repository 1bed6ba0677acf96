package com.pelverix.android.ui.elements;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markup tags:
 * Bold text ****TEXT****
 * Italic text _TEXT_
 * Color {{{{COLOR|TEXT}}}} : example {{{{#ff0000|Red}}}} 
 * 
 * example parse: "Rock. Flip. F*U*l_*l_ Fl*i*p**_ping Second flip in a row is a hit. Ouch {{{{#ff0000|That's a fail}}}}"
 */
public final class MarkupParser {

	private final static String BOLD_REG = "\\*{4}"; 
	
	private final static String ITALIC_REG = "_";
	
	private final static String COLOR_OPEN_REG = "\\{{4}"; 

	private final static String COLOR_CLOSE_REG = "\\}{4}";
	
	private enum MarkupTag {
		
		COLOR_OPEN("{{{{"), COLOR_CLOSE("}}}}"), BOLD("****"), ITALIC("_");
		
		private MarkupTag(final String token) {
			this.token = token;
		}
		
		private final String token;
		
		@Override
		public final String toString() {
			return token;
		}
		
		public static MarkupTag fromToken(final String token) {
			for (final MarkupTag tag : values()) {
				if (tag.token.equalsIgnoreCase(token)) {
					return tag;
				}
			}
			throw new IllegalArgumentException();
		}
	};

	protected final static class MarkupSegment {
		String text;
		String color;
		boolean bold;
		boolean italic;
	}
	
	/**
	 * Splits the text at each tag into segments, each keeping the bold, italic and color state
	 * that held since the previous tag. For example, "a****b****c" gives "a" plain, "b" bold and
	 * "c" plain. Bold and italic toggle on each tag, while colors nest on a stack.
	 */
	public static CharSequence parse (final String text) {
		
		// All markup segments
		final List<MarkupSegment> markups = new ArrayList<MarkupSegment>();
		
		// whether bold and italic are on or not
		boolean bold = false;
		boolean italic = false;
		
		final Stack<String> colors = new Stack<String>();
		
		// Sentinel for "no color". buildText compares against the same literal, so the two must
		// change together.
		final String DEFAULT_COLOR = "DEFAULT_COLOR";
		
		colors.push(DEFAULT_COLOR);
		
		final Pattern markupToken = Pattern.compile(BOLD_REG + "|" + COLOR_OPEN_REG + "|" + COLOR_CLOSE_REG + "|" + ITALIC_REG);
		final Matcher markupMatcher = markupToken.matcher(text);

		// Start from the first character
		int index = 0;
		
		// While the matcher finds occurrences of markup tags
		while (markupMatcher.find()) {

			// Get the current match and rest of the string
			final int start = markupMatcher.start(); 
			final int end = markupMatcher.end();
			final String token = text.substring(start, end);
			// The rest of the text is only used to read a color name after an opening color tag.
			final String rest = text.substring(end);
			
			// Append segment from the end of the last tag to the beginning of the next one
			appendSegment(markups, bold, italic, colors, text.substring(index, start));
			index = end;
			
			// Matching ignores case, and every regex alternative maps to a tag, so no exception
			// arises here.
			MarkupTag markupTag = MarkupTag.fromToken(token);
			
			// Take action depending on the type of the match
			switch (markupTag) {
				case COLOR_OPEN:
					// The color runs up to the first '|'. If '|' directly follows the tag, or
					// there is none, nothing is pushed. index skips "color|" so the name is not
					// output; for "#ff0000|", it moves 8 characters.
					final int endOfColorAt = rest.indexOf("|");
					if (endOfColorAt > 0) {
						final String color = rest.substring(0, endOfColorAt);
						colors.push(color);
						index += color.length() + 1;
					}
					break;
				case COLOR_CLOSE:
					if (colors.size() > 1) {
						colors.pop();
					}
					break;
				case BOLD:
					bold = !bold;
					break;
				case ITALIC:
					italic = !italic;
					break;
			}
		}
		
		// Append the last string after the last occurring tag (or the whole string if no tags were found at all)
		appendSegment(markups, bold, italic, colors, text.substring(index));
		
		return buildText(markups);
	}

	private static void appendSegment(final List<MarkupSegment> markups,
			final boolean bold, final boolean italic, final Stack<String> color,
			final String newText) {
		
		final MarkupSegment segment = new MarkupSegment();
		
		segment.color = color.peek();
		segment.text = newText;
		segment.bold = bold;
		segment.italic = italic;
		markups.add(segment);
	}
	
	private static CharSequence buildText(final List<MarkupSegment> markups) {
		
		final SpannableStringBuilder markedUpText = new SpannableStringBuilder(); 

		for (final MarkupSegment segment : markups) {
			
			// Adjacent tags yield empty segments, which add nothing to the result.
			final Spannable spannable = new SpannableString(segment.text);
			
			
			if (!segment.color.equals("DEFAULT_COLOR")) {
				// The color text is passed as written, for example "#ff0000". A value that
				// Color.parseColor cannot parse leaves the segment uncolored.
				try {
					spannable.setSpan(new ForegroundColorSpan(Color.parseColor(segment.color)), 0, spannable.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IllegalArgumentException e) {
					// not a color
				}
			}
			
			if (segment.bold) {
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (segment.italic) {
				spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			markedUpText.append(spannable);
		}
		
		return markedUpText;
	}
	
}
