/*
 * Builds a frameless dialog from one fixed layout. The Builder only records an icon, a title,
 * fonts, a bottom line and a custom view; create then inflates the layout, fills each part and
 * hides each part left unset. Because nothing is read before create, the setters may be called in
 * any order, and each create call makes a new dialog from the current values.
 */
package eu.aldevio.engine.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.aldevio.talesofpocoro.R;

/**
 * A frameless dialog with an icon and a title on top, a custom view in the middle and a line of
 * text at the bottom.
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private final Context context;
		private int icon;
		private CharSequence title;
		private Typeface titleFont;
		private CharSequence bottom;
		private Typeface bottomFont;
		private View view;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setTitle(int title) {
			return setTitle(context.getText(title));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitleFont(Typeface titleFont) {
			this.titleFont = titleFont;
			return this;
		}

		public Builder setBottom(int bottom) {
			this.bottom = context.getText(bottom);
			return this;
		}

		public Builder setBottomFont(Typeface bottomFont) {
			this.bottomFont = bottomFont;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public CustomAlertDialog create() {
			CustomAlertDialog dialog = new CustomAlertDialog(context, R.style.CustomAlertDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog_layout, null);

			ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
			// A zero icon means none, so the image view is removed from the layout instead of
			// being left empty.
			if (icon != 0) {
				iconView.setImageResource(icon);
			} else {
				iconView.setVisibility(View.GONE);
			}

			TextView titleView = (TextView) layout.findViewById(R.id.alertTitle);
			titleView.setText(title);
			titleView.setTypeface(titleFont);
			// The whole top panel goes only when both the title and the icon are absent; a title
			// alone keeps the panel, with only the icon hidden.
			if (title == null && icon == 0) {
				layout.findViewById(R.id.topPanel).setVisibility(View.GONE);
			}

			FrameLayout custom = (FrameLayout) layout.findViewById(R.id.custom);
			if (view != null) {
				// A view can have only one parent, so it is detached from any earlier one (for
				// example a dialog built before from the same view); addView would throw
				// otherwise.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				custom.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				layout.findViewById(R.id.customPanel).setVisibility(View.GONE);
			}

			TextView bottomView = (TextView) layout.findViewById(R.id.bottomText);
			bottomView.setText(bottom);
			bottomView.setTypeface(bottomFont);
			// Unlike the title, a null bottom text hides its view.
			if (bottom == null) {
				bottomView.setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
