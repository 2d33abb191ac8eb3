/*
 * Builds one page of a tutorial pager from the zero-based "position" argument, which must be set
 * before the view is created. onCreateView inflates the page layout and applies a font loaded from
 * assets to the title and body. It then looks up string and drawable resources by names built from
 * position + 1. The image lookup tries a language-specific name first, then an English name, then
 * the app logo.
 */
package com.zallavio.wiap2.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wiap2.R;

public class TutorialPageFragment extends Fragment {
	
	int position;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.tutorial_page_view, container, false);

        // getArguments() must hold "position". Page numbers in resource names are one-based, so
        // position 0 resolves TUTORIAL_PAGE1_TITLE and TUTORIAL_PAGE1_TEXT.
        position = getArguments().getInt("position");
                
        Typeface tf = Typeface.createFromAsset(container.getContext().getAssets(),
                "fonts/TitanOne-Regular.ttf");
        
        ((TextView)rootView.findViewById(R.id.tutorial_title)).setTypeface(tf);
        ((TextView)rootView.findViewById(R.id.tutorial_text)).setTypeface(tf);
        
        int tutorial_title_id = container.getContext().getResources().getIdentifier("TUTORIAL_PAGE" + (position + 1) + "_TITLE", "string", container.getContext().getPackageName());
        int tutorial_text_id = container.getContext().getResources().getIdentifier("TUTORIAL_PAGE" + (position + 1) + "_TEXT", "string", container.getContext().getPackageName());
        // The language code from R.string.LANGUAGE_CODE is appended directly after the page
        // number, so position 2 with code "fr" looks for the drawable tutorial_image_3fr.
        int tutorial_image_id = container.getContext().getResources().getIdentifier("tutorial_image_" + (position +1) + container.getContext().getResources().getString(R.string.LANGUAGE_CODE), "drawable", container.getContext().getPackageName());
        
        // getIdentifier returns 0 when no resource has that name, which falls through to the
        // English name and finally to R.drawable.logo.
        if (tutorial_image_id == 0) {
        	tutorial_image_id = container.getContext().getResources().getIdentifier("tutorial_image_" + (position +1) + "en", "drawable", container.getContext().getPackageName());
	        if (tutorial_image_id == 0) {
	        	tutorial_image_id = R.drawable.logo;
	        }
        }
                
        ((TextView)rootView.findViewById(R.id.tutorial_title)).setText(tutorial_title_id);
        ((TextView)rootView.findViewById(R.id.tutorial_text)).setText(tutorial_text_id);
        ((ImageView)rootView.findViewById(R.id.tutoral_screen_image)).setImageResource(tutorial_image_id);

        return rootView;
    }

}
