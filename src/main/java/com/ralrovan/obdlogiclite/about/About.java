/*
 * Shows the About screen: the fragment inflates its layout, and on each start it reports a screen
 * view to analytics. It then builds one HTML string from a version header and a language-specific
 * raw text resource. The result is rendered into a text view whose links can be clicked.
 */
package com.ralrovan.obdlogiclite.about;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Time;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

//***********************************************************************************************
public class About extends Fragment
//***********************************************************************************************
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.about, container, false);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.onStart();
		// A screen view named About is sent on every start, not only the first one.
		Tracker tracker = ((App) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("About");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The header is HTML, and its build time comes from Time.getTime applied to a fixed
		// timestamp constant.
		String text = App.f("Version %s built on %s<br>&#169; Example Vendor.<br><br>", "2.0", Time.getTime(1473891139518L, 2));
		
		String locale = Locale.getDefault().getLanguage();
		
		// read text
		try
		{
			// Russian locales read about_ru and every other language reads about_en. readLine
			// drops line ends, so breaks in the resource must be written as HTML tags.
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(locale.equals("ru") ? R.raw.about_ru : R.raw.about_en)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				text += line;
			}
			reader.close();
		}
		catch (Exception e)
		{
			// If reading fails, the text gathered so far, at least the header, is still rendered.
			App.e(e);
		}
		
		Spanned spanned;
		// The overload with flags exists from API 24, so older devices use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		else spanned = Html.fromHtml(text);
		
		// The view is found through the activity, so the layout from onCreateView must already be
		// attached by onStart. LinkMovementMethod makes anchors in the HTML clickable.
		TextView info = getActivity().findViewById(R.id.tvAboutInfo);
		info.setMovementMethod(LinkMovementMethod.getInstance());
		info.setText(spanned);
	}
}
