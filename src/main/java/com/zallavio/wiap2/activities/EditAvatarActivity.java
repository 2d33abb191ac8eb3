/*
 * Lets the player build an avatar from five item categories (hair, face, eyes, mouth, clothes) and
 * save it to the server. onCreate shows the saved avatar picture and sends a get-avatar request;
 * its ids seed the five current* fields before getAvatarItems fills one horizontal strip per
 * category for the returned gender. Tapping a strip item stores its id in the matching field, and
 * clickedItem then centers that item and reloads the preview with the unsaved combination. The
 * gender buttons reset all five ids to -1 and refetch the strips. saveAvatar posts the same five
 * fields, so they are the state shared by loading, picking and saving.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.appevents.AppEventsLogger;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.SquareImage;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Activity to edit avatar
 *
 */
public class EditAvatarActivity extends BaseActivity {

    /**
     * Large preview image; the saved avatar at start and every test combination after a tap are
     * loaded into this view.
     */
    private SquareImage profileImageAvatar;
    /**
     * Fetcher for the large preview, obtained from the application with 300; strip thumbnails use
     * the separate fetcher below, obtained with 150.
     */
    private ImageFetcher mProfileImageFetcher;
    private ImageFetcher mItemImageFetcher;
    /**
     * Id of the chosen item in each of the five categories (this field through currentClothes).
     * They start at 0, are set from get-avatar, become -1 when the gender changes, are replaced by
     * item taps, and are exactly the values saveAvatar sends.
     */
    private long currentHair;
    private long currentFace;
    private long currentEyes;
    private long currentMouth;
    private long currentClothes;
    /**
     * Kept as fields so each gender listener can highlight its own button blue and turn the other
     * one gray.
     */
    private Button maleButton;
    private Button femaleButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the five item containers, each placed directly inside a
        // HorizontalScrollView, because clickedItem and the delayed scrolls cast an item's
        // grandparent to that type.
        setContentView(R.layout.edit_avatar_view);

        WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
        wiap2.setupActionBar(this, R.layout.action_bar_back_and_save, true, getString(R.string.EDIT_AVATAR_TITLE));

        // The save button is part of the custom action bar view that setupActionBar installs, so
        // it can only be looked up after that call.
        getSupportActionBar().getCustomView().findViewById(R.id.actionBar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAvatar();
            }
        });

        mItemImageFetcher = ((WordsInAPic2) getApplicationContext()).getImageFetcher(150);
        mProfileImageFetcher = ((WordsInAPic2) getApplicationContext()).getImageFetcher(300);
        Typeface fontTitanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        profileImageAvatar = (SquareImage) findViewById(R.id.editAvatar_avatar_image);
        maleButton = ((Button)findViewById(R.id.editAvatar_maleButton));
        femaleButton = ((Button)findViewById(R.id.editAvatar_femaleButton));

        // Setup avatar gender buttons
        maleButton.setTypeface(fontTitanOne);
        // Switching gender discards the current choice: all five ids become -1, the marker for
        // nothing chosen, before the strips are refetched for "MALE". Saving before picking
        // anything therefore sends -1 for every category.
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                maleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                femaleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                currentHair = -1;
                currentFace = -1;
                currentEyes = -1;
                currentMouth = -1;
                currentClothes = -1;
                getAvatarItems("MALE");
            }
        });
        femaleButton.setTypeface(fontTitanOne);
        // Mirror of the male listener with the highlight reversed and "FEMALE" sent to
        // getAvatarItems.
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                femaleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                currentHair = -1;
                currentFace = -1;
                currentEyes = -1;
                currentMouth = -1;
                currentClothes = -1;
                getAvatarItems("FEMALE");
            }
        });


        // Shows the avatar currently saved for this installation, before any item data arrives.
        mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "avatar.php?force_avatar=1&i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId(), profileImageAvatar);

        // get-avatar is sent without parameters. The male button is only changed by this callback
        // when the gender is "FEMALE"; otherwise it keeps whatever background the layout gives it.
        // A response with an error key, a missing field or unparseable text ends the callback with
        // no change, leaving the ids at their defaults and the strips empty.
        WordsInAPic2.doPostRequestToEndpoint("get-avatar.php", null, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    if (jsonResults.has("error") == false) {
                        if (jsonResults.getString("current_gender").equals("FEMALE")) {
                            femaleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                            maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                        }
                        // The ids must be stored before getAvatarItems runs, because its per-item
                        // check compares against them to decide which item to auto-center.
                        currentHair = jsonResults.getLong("hair_id");
                        currentFace = jsonResults.getLong("face_id");
                        currentEyes = jsonResults.getLong("eyes_id");
                        currentMouth = jsonResults.getLong("mouth_id");
                        currentClothes = jsonResults.getLong("clothes_id");
                        getAvatarItems(jsonResults.getString("current_gender"));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // FB Analytics
        AppEventsLogger.activateApp(this);
        // GA Tracker
        ((WordsInAPic2)getApplicationContext()).sendScreen("Edit avatar");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // FB Analytics
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Called from an item's click listener after that listener has written the new id into its
     * category field, so the preview URL below already carries the new choice.
     */
    private void clickedItem(ImageView imageView) {
        // The tapped view's parent is the strip LinearLayout and that layout's parent is the
        // HorizontalScrollView; any other nesting makes this cast throw.
        HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
        // Scrolls so the item sits in the middle of the visible area. Example: item left 1100,
        // item width 200, scroll view width 1000 gives 1100 - (1000 - 200) / 2 = 700, so the item
        // is drawn at 400 to 600 in a 1000-wide window.
        scrollView.smoothScrollTo(imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2), 0);
        // test-avatar renders all five current ids without saving them. After a gender switch,
        // categories not yet tapped are still sent as -1.
        mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "test-avatar.php?i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId() + "&hair_id=" + currentHair  + "&face_id=" + currentFace  + "&eyes_id=" + currentEyes  + "&mouth_id=" + currentMouth  + "&clothes_id=" + currentClothes, profileImageAvatar);
    }

    /**
     * Requests the item lists for gender type and rebuilds every strip whose key is in the
     * response. The five category blocks below differ only in their JSON key, container id and the
     * field they read and write.
     */
    private void getAvatarItems(final String type) {
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("t", type);

        // Parsing happens in the callback itself, while building the views is posted to the UI
        // thread.
        WordsInAPic2.doPostRequestToEndpoint("get-avatar-items.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                final JSONObject jsonResults;
                try {
                    jsonResults = new JSONObject(results);
                }
                catch (Exception e) {
                    // An unparseable response returns here, leaving every strip as it was.
                    return;
                }
                EditAvatarActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // One try wraps all five categories, so any JSON error, such as an item
                        // without a path, stops the rebuild at that point and leaves later strips
                        // untouched.
                        try {
                            if (jsonResults.has("error") == false) {
                                // The hair container's size is used for all five strips, which
                                // assumes they share dimensions. Each item is a square whose side
                                // equals the container height.
                                int containerHeight = findViewById(R.id.editAvatar_hairContainer).getHeight();
                                int containerWidth = findViewById(R.id.editAvatar_hairContainer).getWidth();
                                // Example with a container 1000 wide and 200 high: firstMargin =
                                // (1000 - 200) / 2 = 400, so the first item is centered when the
                                // strip is at its start; margin = (1000 - 500) / 2 = 250, so
                                // neighbouring items are 500 apart.
                                int firstMargin = (int) ((containerWidth - (containerHeight)) / 2.0f);
                                int margin = (int) ((containerWidth - (containerHeight*2.5f)) / 2.0f);

                                // A missing category key leaves that strip as it was. A present
                                // key clears the strip first, so a refetch after a gender switch
                                // replaces items instead of appending to them.
                                if (jsonResults.has("HAIR")) {
                                    LinearLayout hairItems = (LinearLayout) findViewById(R.id.editAvatar_hairItemsContainer);
                                    hairItems.removeAllViews();
                                    for (int i = 0; i < (jsonResults.getJSONArray("HAIR").length()); i++) {
                                        final JSONObject hairItem = jsonResults.getJSONArray("HAIR").getJSONObject(i);
                                        final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                        // 10 px of top and bottom padding inset the picture inside
                                        // its square.
                                        imageView.setPadding(0, 10, 0, 10);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The item's JSON object is captured, so the id is
                                                // read at tap time; optLong gives 0 if the item has
                                                // no id.
                                                currentHair = hairItem.optLong("id");
                                                clickedItem((ImageView) v);
                                            }
                                        });
                                        hairItems.addView(imageView);
                                        LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                        // Only the first item's left margin and the last item's
                                        // right margin use firstMargin. This lets either end item
                                        // be centered at the scroll limits, while all inner items
                                        // use margin on both sides.
                                        itemLP.leftMargin = (i==0?firstMargin:margin);
                                        itemLP.rightMargin = (i==jsonResults.getJSONArray("HAIR").length()-1?firstMargin:margin);
                                        imageView.setLayoutParams(itemLP);
                                        // substring(1) drops the path's first character before it
                                        // is joined to API_HOST, as other endpoints here are
                                        // joined directly. An empty path throws and ends the whole
                                        // rebuild through the outer catch.
                                        mItemImageFetcher.loadImage(WordsInAPic2.API_HOST + hairItem.getString("path").substring(1), imageView);
                                        // The saved item is centered after a 1 s wait on a
                                        // separate thread, because a view that was just added has
                                        // no position until a layout pass runs. The sleep stays
                                        // off the UI thread, and an interrupt only makes the
                                        // scroll happen sooner.
                                        if (currentHair == hairItem.optLong("id")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {

                                                    }
                                                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // A gender switch during the wait has taken the item out of its strip.
                                                            if (imageView.getParent() == null) return;
                                                            // Same centering formula as clickedItem, applied
                                                            // once the item has been laid out.
                                                            HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
                                                            int x = imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2);
                                                            scrollView.smoothScrollTo(x, 0);
                                                        }
                                                    });
                                                }
                                            }).start();

                                        }
                                    }
                                }
                                // Same as the hair block, driven by the "FACE" key, the face
                                // container and currentFace.
                                if (jsonResults.has("FACE")) {
                                    LinearLayout faceItems = (LinearLayout) findViewById(R.id.editAvatar_faceItemsContainer);
                                    faceItems.removeAllViews();
                                    for (int i = 0; i < (jsonResults.getJSONArray("FACE").length()); i++) {
                                        final JSONObject faceItem = jsonResults.getJSONArray("FACE").getJSONObject(i);
                                        final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                        imageView.setPadding(0, 10, 0, 10);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                currentFace = faceItem.optLong("id");
                                                clickedItem((ImageView) v);
                                            }
                                        });
                                        faceItems.addView(imageView);
                                        LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                        itemLP.leftMargin = (i==0?firstMargin:margin);
                                        itemLP.rightMargin = (i==jsonResults.getJSONArray("FACE").length()-1?firstMargin:margin);
                                        imageView.setLayoutParams(itemLP);
                                        mItemImageFetcher.loadImage(WordsInAPic2.API_HOST + faceItem.getString("path").substring(1), imageView);
                                        if (currentFace == faceItem.optLong("id")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {

                                                    }
                                                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // Same detach check as the hair block: a strip
                                                            // cleared during the wait leaves this view without a
                                                            // parent.
                                                            if (imageView.getParent() == null) return;
                                                            HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
                                                            int x = imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2);
                                                            scrollView.smoothScrollTo(x, 0);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }
                                // Same as the hair block, driven by the "EYES" key, the eyes
                                // container and currentEyes.
                                if (jsonResults.has("EYES")) {
                                    LinearLayout eyeItems = (LinearLayout) findViewById(R.id.editAvatar_eyesItemsContainer);
                                    eyeItems.removeAllViews();
                                    for (int i = 0; i < (jsonResults.getJSONArray("EYES").length()); i++) {
                                        final JSONObject eyeItem = jsonResults.getJSONArray("EYES").getJSONObject(i);
                                        final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                        imageView.setPadding(0, 10, 0, 10);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                currentEyes = eyeItem.optLong("id");
                                                clickedItem((ImageView) v);
                                            }
                                        });
                                        eyeItems.addView(imageView);
                                        LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                        itemLP.leftMargin = (i==0?firstMargin:margin);
                                        itemLP.rightMargin = (i==jsonResults.getJSONArray("EYES").length()-1?firstMargin:margin);
                                        imageView.setLayoutParams(itemLP);
                                        mItemImageFetcher.loadImage(WordsInAPic2.API_HOST + eyeItem.getString("path").substring(1), imageView);
                                        if (currentEyes == eyeItem.optLong("id")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {

                                                    }
                                                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (imageView.getParent() == null) return;
                                                            HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
                                                            int x = imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2);
                                                            scrollView.smoothScrollTo(x, 0);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }
                                // Same as the hair block, driven by the "MOUTH" key, the mouth
                                // container and currentMouth.
                                if (jsonResults.has("MOUTH")) {
                                    LinearLayout mouthItems = (LinearLayout) findViewById(R.id.editAvatar_mouthItemsContainer);
                                    mouthItems.removeAllViews();
                                    for (int i = 0; i < (jsonResults.getJSONArray("MOUTH").length()); i++) {
                                        final JSONObject mouthItem = jsonResults.getJSONArray("MOUTH").getJSONObject(i);
                                        final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                        imageView.setPadding(0, 10, 0, 10);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                currentMouth = mouthItem.optLong("id");
                                                clickedItem((ImageView) v);
                                            }
                                        });
                                        mouthItems.addView(imageView);
                                        LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                        itemLP.leftMargin = (i==0?firstMargin:margin);
                                        itemLP.rightMargin = (i==jsonResults.getJSONArray("MOUTH").length()-1?firstMargin:margin);
                                        imageView.setLayoutParams(itemLP);
                                        mItemImageFetcher.loadImage(WordsInAPic2.API_HOST + mouthItem.getString("path").substring(1), imageView);
                                        if (currentMouth == mouthItem.optLong("id")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {

                                                    }
                                                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (imageView.getParent() == null) return;
                                                            HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
                                                            int x = imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2);
                                                            scrollView.smoothScrollTo(x, 0);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }
                                // Same as the hair block, driven by the "CLOTHES" key, the clothes
                                // container and currentClothes.
                                if (jsonResults.has("CLOTHES")) {
                                    LinearLayout clothesItems = (LinearLayout) findViewById(R.id.editAvatar_clothesItemsContainer);
                                    clothesItems.removeAllViews();
                                    for (int i = 0; i < (jsonResults.getJSONArray("CLOTHES").length()); i++) {
                                        final JSONObject clotheItem = jsonResults.getJSONArray("CLOTHES").getJSONObject(i);
                                        final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                        imageView.setPadding(0, 10, 0, 10);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                currentClothes = clotheItem.optLong("id");
                                                clickedItem((ImageView) v);
                                            }
                                        });
                                        clothesItems.addView(imageView);
                                        LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                        itemLP.leftMargin = (i==0?firstMargin:margin);
                                        itemLP.rightMargin = (i==jsonResults.getJSONArray("CLOTHES").length()-1?firstMargin:margin);
                                        imageView.setLayoutParams(itemLP);
                                        mItemImageFetcher.loadImage(WordsInAPic2.API_HOST + clotheItem.getString("path").substring(1), imageView);
                                        if (currentClothes == clotheItem.optLong("id")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {

                                                    }
                                                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (imageView.getParent() == null) return;
                                                            HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
                                                            int x = imageView.getLeft()-((scrollView.getWidth()-imageView.getWidth())/2);
                                                            scrollView.smoothScrollTo(x, 0);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the five current ids as decimal strings, for example "-1" for a category left unpicked
     * after a gender switch. The dialog that appears depends on whether the response parses and
     * whether it has an error key.
     */
    private void saveAvatar() {
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("hair_id", "" + currentHair);
        params.put("face_id", "" + currentFace);
        params.put("eyes_id", "" + currentEyes);
        params.put("mouth_id", "" + currentMouth);
        params.put("clothes_id", "" + currentClothes);

        WordsInAPic2.doPostRequestToEndpoint("save-avatar.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {

                try {
                    JSONObject jsonResults = new JSONObject(results);
                    // Success: the dialog's OK closes this activity.
                    if (jsonResults.has("error") == false) {
                        new AlertDialog.Builder(EditAvatarActivity.this)
                                .setTitle(R.string.EDIT_AVATAR_SUCCESS_TITLE)
                                .setMessage(R.string.EDIT_AVATAR_SUCCESS_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditAvatarActivity.this.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // The server reported an error: a failure title with an empty message is
                        // shown, and OK only dismisses it, so the user stays here and can retry.
                        new AlertDialog.Builder(EditAvatarActivity.this)
                                .setTitle(R.string.EDIT_AVATAR_FAILED_TITLE)
                                .setMessage("")
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } catch (Exception e) {
                    // An unparseable response gets the same failure dialog as an error key.
                    new AlertDialog.Builder(EditAvatarActivity.this)
                            .setTitle(R.string.EDIT_AVATAR_FAILED_TITLE)
                            .setMessage("")
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            }
        });
    }
}
