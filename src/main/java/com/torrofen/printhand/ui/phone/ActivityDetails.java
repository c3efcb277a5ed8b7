/*
 * Phone screen that shows one content source in a fragment chosen by a type string. The type comes
 * from the "type" extra or from a shared item: a shared stream is forwarded to a file or PDF
 * preview, shared text with image file names goes to the image preview, and HTML text or a viewed
 * URI becomes "web_pages". The activity then finishes when no type is known or, on large screens,
 * for any type but those two. Otherwise, on first creation, it adds either the permission fragment
 * or a SourceFragment whose arguments carry the intent's action, MIME type and data.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsPermissionRequired;
import com.torrofen.printhand.ui.SourceFragment;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityDetails extends BaseActivity {

    /**
     * Holds "ACTION_SEND", "ACTION_VIEW" or null and is passed to the fragment as intentAction.
     */
    private String intentAction;
    private String intentType;
    private Uri intentUri;
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTopLevel = false;

        type = getIntent().getStringExtra("type");
        // screenName is taken from the extra before share handling, so a later change of type does
        // not reach it.
        screenName = type;

        Intent intent = getIntent();
        intentType = getIntent().getType();
        intentUri = null;
     
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
     
        	intentAction = "ACTION_SEND";
        	
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A shared stream re-targets this same intent to a preview and starts it, yet
                // processing continues, so the text checks below still run.
                Uri stream = (Uri) extras.get(Intent.EXTRA_STREAM);
                if (stream != null) { 
                    String filePath = stream.getPath();
                    // The PDF preview is used only when enabled and the path ends in ".pdf" in any
                    // case, e.g. "/d/Report.PDF"; anything else goes to the file preview.
                    if (SettingsDefaults.isPdfPreviewEnabled() && filePath != null && filePath.toLowerCase().endsWith(".pdf")) {
                        intent.setClass(this, ActivityPreviewFilesPDF.class);
                    } else {
                        intent.setClass(this, ActivityPreviewFiles.class);
                    }
                    startActivity(intent);
                }
            }
            
            String text = null;

            // EXTRA_TEXT may hold any CharSequence; toString flattens it to plain text.
            Object textObject = extras != null ? extras.get(Intent.EXTRA_TEXT) : null;
            if (textObject != null) {
                text = textObject.toString();
            }
            
            if (text != null) {

                // HTML text is treated as a web page at once; plain text is searched for image
                // names first.
                if (intentType != null && intentType.equals("text/html")) {
                    type = "web_pages";
                } else {
	            	// Found names are sent with the modified intent, its action cleared, to the
	            	// image preview; type stays unchanged, so unless the extra set one this
	            	// activity finishes below.
	            	ArrayList<String> imageUrls = extractImageUrls(text);
	                if (!imageUrls.isEmpty()) {
	                    intent.putExtra("type", "gallery");
	                    intent.putExtra("image_url", imageUrls);
	                    intent.setAction(null);
	                    intent.setClass(this, ActivityPreviewImages.class);
	                    startActivity(intent);
	                } else {
	                    type = "web_pages";
	                }
                }
            } else if ("text/html".equals(intentType) && intent.getData() != null) {
            	intentUri = intent.getData();
              type = "web_pages";
             }
        }
     
        // The app's own printobject action is handled like VIEW: any data URI makes the type
        // "web_pages".
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || "com.torrofen.printhand.action.printobject".equals(intent.getAction())) {

        	intentAction = "ACTION_VIEW";
        	intentUri = intent.getData();
        	
        	if (intentUri != null) type = "web_pages";
        }

        // With no type, the activity closes at once. On large screens only web pages, and the
        // permission screen so that a pending permission request can finish, are shown here.
        if (type == null || (DeviceUtils.isLargeScreen(this) && !"web_pages".equals(type) && !"permission_denied".equals(type))) {
            finish();
            return;
        }
        
        setContentView(R.layout.activity_details);
        isDetailsScreen = true;

        // type is known to be non-null past the finish check, so this line keeps its value.
        type = this.type != null ? this.type : getIntent().getStringExtra("type");
        
        String tag = String.valueOf(type);
        // The type needs an entry in sourceTitleIds so that a title string can be looked up.
        String serviceTitle = getResources().getString(PrintUtils.sourceTitleIds.get(tag));
        getMenuHelper().setupActionBar(serviceTitle);
        
        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only when savedInstanceState is null.
        if (savedInstanceState == null && "permission_denied".equals(type)) {
        	FragmentDetailsPermissionRequired.showPermissionRequired(getSupportFragmentManager(), R.id.details_content,
        			intent.getStringArrayExtra("permissions"), intent.getIntExtra("rationale", 0),
        			intent.getStringExtra("source_type"), null, (Intent) intent.getParcelableExtra("old_intent"));
        } else if (savedInstanceState == null) {
        	SourceFragment newFragment = SourceFragment.newInstance(type, false);
        	// Starting from the intent's own extras lets source-specific values reach the
        	// fragment; type, service and the intent fields are then written over them, with
        	// intentData "" when there is no URI.
        	Bundle extras = getIntent().getExtras();
        	if (extras == null) extras = new Bundle();
        	extras.putString("type", type);
        	extras.putString("service", newFragment.getArguments().getString("service"));
        	extras.putString("intentAction", intentAction);
        	extras.putString("intentType", intentType);
        	extras.putString("intentData", intentUri != null ? intentUri.toString() : "");
        	// Printobject requests get return set to true unless the caller already set it.
        	if (!extras.containsKey("return") && "com.torrofen.printhand.action.printobject".equals(intent.getAction())) extras.putBoolean("return", true);
        	newFragment.setArguments(extras);
        	// A failed commit is reported and logged, not rethrown, leaving the screen open
        	// without a fragment.
        	try {
            	getSupportFragmentManager().beginTransaction()
            		.add(R.id.details_content, newFragment)
            		.commit();
            } catch (Exception e) {
            	CrashReporter.report(e);
	    	e.printStackTrace();
            }
        }
        
    }
    
    private ArrayList<String> extractImageUrls(String text) {
        // Returns an empty list when nothing matches; matching is case-sensitive, so "a.JPG" is
        // not found and such text is shown as a web page.
        ArrayList<String> urls = ListFactory.newArrayList();
        // Each match is one run of non-space characters ending in an image extension, so
        // "see a.jpg and b.png" yields the matches "a.jpg" and "b.png".
        Pattern pattern = Pattern.compile("\\b(\\S*(\\.jpg|\\.jpeg|\\.bmp|\\.png|\\.gif))\\b");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
    
}
