/*
 * Lists a note account's notebooks and notes in a multiple-choice list and opens a chosen note as
 * HTML in a browse activity. At the root with no text filter it shows notebooks, with stacked
 * notebooks gathered under expandable group rows whose children are kept in childMap; opening a
 * notebook, or having a filter, lists notes instead. Each load and each note open runs on a
 * CancelableThread kept in loaderThread, which cancels any earlier one, and posts its result to
 * the UI thread, with failures carried across in hasPendingError and errorMessageId. The session
 * comes from the parent fragment, so this fragment has to be nested in an EvernoteFragment.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.ui.widget.SelectableItemAdapter;
import com.torrofen.printhandutils.StorageUtils;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;
import com.happy2print.premium.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ExplorerFragment2 extends ListFragment {

    /**
     * Rows currently backing the adapter: the ".." row, notebooks, stack group rows and notes. A
     * background loader thread fills it, and the UI thread then wraps it in a new adapter.
     */
    ArrayList<FileEntry> fileList;
    /**
     * Keyed by stack name, which is also the title of that stack's group row. Each value holds the
     * notebook rows shown under the group when it is expanded.
     */
    private HashMap<String, ArrayList<FileEntry>> childMap;
    ListView listView;
    /**
     * List scroll and choice state from a saved bundle. It is applied only when the list is
     * rebuilt without reloading.
     */
    Parcelable listState;

    /**
     * Taken from the parent's static filter text when the fragment is created. A non-empty value
     * turns every load into a title search.
     */
    protected String textFilter = EvernoteFragment.filterText;
    /**
     * Either the literal "root" or the guid of the notebook being shown; loadNotes receives it as
     * its guid.
     */
    protected String currentDir = "root";
    protected String currentDirName = "/";

    BaseActivity hostActivity;
    SelectableItemAdapter adapter;

    /**
     * Written by a loader thread and read and cleared on the UI thread, which shows errorMessageId
     * as an error when the flag is set.
     */
    boolean hasPendingError = false;
    int errorMessageId;

    /**
     * Holds the one running load or note open. Starting a new one cancels the old one through its
     * flag only, so the old thread may still finish its current network call.
     */
    public volatile CancelableThread loaderThread;

    /**
     * The flag is only put into the arguments bundle under "is_tablet"; nothing shown here reads
     * it back.
     */
    public static ExplorerFragment2 newInstance(boolean isTablet) {
        ExplorerFragment2 fragment = new ExplorerFragment2();

        Bundle args = new Bundle();
        args.putBoolean("is_tablet", isTablet);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment has no view to show, so no layout is inflated.
        if (container == null) {
            return null;
        }

        // The layout root itself is the ListView, so it is inflated with no parent and cast
        // directly.
        View view = inflater.inflate(R.layout.list_explorer, null);


        listView = (ListView) view;
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnKeyListener(new android.view.View.OnKeyListener() {

            @Override
            public boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event) {
                // Only the key-up half of Back is handled. Inside a notebook it returns to the
                // notebook list and consumes the key; at the root it returns false, so the host
                // handles Back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!isAtRoot()) {
                        return goToRoot();
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hostActivity = (BaseActivity) getActivity();

        // A fresh start fetches from the server. After recreation the saved rows, groups, folder
        // and filter are put back, and loadFiles(false) only rebuilds the adapter from them
        // without any network call.
        if (savedInstanceState == null) {
            loadFiles(true);
        } else {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            childMap = (HashMap<String, ArrayList<FileEntry>>) savedInstanceState.getSerializable("child_map");
            listState = savedInstanceState.getParcelable("list_state");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            textFilter = savedInstanceState.getString("m_text_filter");

            loadFiles(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("file_list", fileList);
        outState.putSerializable("child_map", childMap);
        // Saves scroll and checked positions so that a restore with reset false can reapply them.
        outState.putParcelable("list_state", listView.onSaveInstanceState());
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putString("m_text_filter", textFilter);
    }

    final boolean isSessionReady() {
        return (getSession().isLoggedIn());
    }

    final EvernoteSession getSession() {
        // Casts the parent fragment, so this fails unless the fragment is nested in an
        // EvernoteFragment.
        return ((EvernoteFragment) getParentFragment()).session;
    }

    public void cancelLoading() {
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.cancel();
        }
    }

    /**
     * With reset true the lists are cleared and filled from the server for currentDir. With reset
     * false the existing lists are shown again. Either way, reloading in the parent is disabled
     * until the UI runnable turns it back on.
     */
    protected void loadFiles(final boolean reset) {
        final EvernoteFragment parentFragment = (EvernoteFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.setReloadEnabled(false);
        }

        if (reset) {
            fileList = ListFactory.newArrayList();
            childMap = new HashMap<String, ArrayList<FileEntry>>();
            // Clearing the adapter here keeps the list from showing the old rows while the lists
            // are being refilled.
            setListAdapter(null);
        }
        showScanning(true);

        // Only one loader runs at a time. The old thread sees its flag either in loadCancelled or
        // in the check after loadNotes.
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.cancel();
            loaderThread = null;
        }
        loaderThread = new CancelableThread() {
            @Override
            public void run() {
                // The server is queried only on a reset, and only when the session is logged in.
                // Otherwise the thread just posts the existing lists to the UI.
                if (reset && isSessionReady()) {
                    try {
                        loadNotes(currentDir);
                    } catch (Exception er) {
                        CrashReporter.report(er);
                        er.printStackTrace();
                        hasPendingError = true;
                        errorMessageId = R.string.error_evernote;
                    }
                    // A cancelled loader stops before touching the UI, so a newer loader's results
                    // are not overwritten.
                    if (cancelled) {
                        return;
                    }
                    // Any level below the root gets a ".." row at position 0, even when loading
                    // failed. Its icon type 9 sends a click back to the root.
                    if (!"root".equals(currentDir)) {
                        fileList.add(0, new FileEntry(currentDir, "..", 9));
                    }
                }

                final Activity activity = getActivity();
                // If the activity is gone or finishing, nothing is posted, and the scanning
                // indicator and reload button are left as they were.
                if (activity != null && !activity.isFinishing()) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
                            if (caption != null) {
                                caption.setText(currentDirName);
                            }

                            adapter = new SelectableItemAdapter(hostActivity, fileList);
                            setListAdapter(adapter);
                            // Scroll and checked positions are restored only when the rows were
                            // not refetched, because a reset changes the row order.
                            if (!reset && listState != null) {
                                listView.onRestoreInstanceState(listState);
                            }

                            showScanning(false);

                            if (parentFragment != null) {
                                parentFragment.setReloadEnabled(true);
                            }

                            // The flag is cleared after the message is shown, so an error from one
                            // load is shown only once.
                            if (hasPendingError) {
                                hostActivity.showErrorRes(errorMessageId);
                                hasPendingError = false;
                            }
                        }
                    });
                }
            }
        };
        loaderThread.start();
    }

    /**
     * Looks the indicator up in the activity rather than in this fragment's view, and does nothing
     * when the activity is missing, finishing, or has no such view.
     */
    protected void showScanning(boolean show) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            View layout = activity.findViewById(R.id.scanning);
            if (layout != null) {
                layout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    public boolean isAtRoot(){
        return "root".equals(currentDir);
    }

    /**
     * Always reloads from the server and returns true, so the Back handler consumes the key.
     */
    public boolean goToRoot(){
        currentDir = "root";
        currentDirName = "/";
        loadFiles(true);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The click is dispatched on the row's icon type. Type 9 is the ".." row, 11 a stack
        // group, 12 and 13 notebooks, and anything else a note to open.
        FileEntry entry = fileList.get(position);
        if (entry.iconType == 9) {
            goToRoot();
       } else if (entry.iconType == 11) {
            int indexDiff;

            // The group's children are inserted into, or removed from, the adapter right after the
            // group row. A true result is taken as a collapse, so the rows below move up by the
            // child count; otherwise they move down.
            boolean isCollapse = adapter.toggleItems(position+1, childMap.get(entry.title));

            if (isCollapse) {
                indexDiff = -childMap.get(entry.title).size();
           } else {
                indexDiff = childMap.get(entry.title).size();
            }

            // ListView keeps checked state by position, so after the rows move the checks have to
            // be moved with them.
            shiftCheckedItems(position, indexDiff);
        } else if (entry.iconType == 12 || entry.iconType == 13) {
            currentDir = entry.url;
            // Appends to the caption, so opening notebook Work from the root turns "/" into
            // "/Work". goToRoot resets it to "/".
            currentDirName += entry.title;
            loadFiles(true);
        } else {
            openItem(entry);
        }
    }

    /**
     * Moves every checked position after startPosition by shiftCount, and drops checks on rows
     * being collapsed away. Example: collapsing a group at 3 with 2 children gives shiftCount -2;
     * checks at 4 and 5 are dropped, 6 becomes 4, and 2 stays.
     */
    private void shiftCheckedItems(int startPosition, int shiftCount) {
        SparseBooleanArray checkedItemsFrom = listView.getCheckedItemPositions();
        SparseBooleanArray checkedItemsTo = new SparseBooleanArray();

        for (int i =0; i < checkedItemsFrom.size(); i++) {
            int item = checkedItemsFrom.keyAt(i);

           // When expanding, shiftCount is positive, so this range is empty and no check is
           // dropped.
           if (item > startPosition && item <= startPosition - shiftCount) {
                continue;
            }
           if (item > startPosition) {
                checkedItemsTo.put(item + shiftCount, checkedItemsFrom.valueAt(i));
            } else {
                checkedItemsTo.put(item, checkedItemsFrom.valueAt(i));
            }
        }

        // Every old check is cleared first, so positions that are not rewritten do not keep a
        // stale check.
        listView.clearChoices();
        restoreCheckedItems(checkedItemsTo);
    }

    private void restoreCheckedItems(SparseBooleanArray checkedItems) {
        for (int i = 0; i < checkedItems.size(); i++) {
            listView.setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
        }
    }

    /**
     * Downloads the note with its content, turns it into viewable HTML with its attachments saved
     * as local files, and starts the browse activity. A progress message covers the whole
     * download.
     */
    private void openItem(final FileEntry item) {

        hostActivity.showProgressMessage(getResources().getString(R.string.label_loading));

        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.cancel();
            loaderThread = null;
        }
        loaderThread = new CancelableThread() {
            @Override
            public void run() {
                try {
                    String token = getSession().getAuthToken();
                    NoteStore.Client noteStore = getSession().getClientFactory().createNoteStoreClient().getClient();
                    // Only the note content is requested here. Attachment bodies are fetched one
                    // at a time below, by hash.
                    Note data = noteStore.getNote(token, item.url, true, false, false, false);
                    if (data == null) {
                        hasPendingError = true;
                        new Exception("data == null").printStackTrace();
                        errorMessageId = R.string.error_evernote;
                    } else {
                        ServiceLocator.clearMemory();

                        File resourceDir = StorageUtils.getCacheDir(
                                    PrintHand.getContext(),
                                false,
                                true);

                        // Checked and unchecked to-do boxes become inline images of the matching
                        // checkbox from the app assets.
                        String content = data.getContent().replaceAll("<en-todo checked=\"true\"></en-todo>",
                                "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>");
                        content = content.replaceAll("<en-todo></en-todo>",
                                "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

                        if (data.isSetResources()) {
                            // Renaming en-media to img keeps each element's hash attribute, which
                            // the loop below finds and rewrites to point at the saved file.
                            content = content.replaceAll("en-media", "img");
                            Iterator<Resource> resources = data.getResourcesIterator();
                            while (resources.hasNext()) {
                                // running out of memory on one resource skips only that resource
                                try {
                                    ServiceLocator.clearMemory();

                                    // The resource listed in the note is used only for its body
                                    // hash. The full resource, with its data and attributes, is
                                    // fetched again by that hash.
                                    byte[] id = resources.next().getData().getBodyHash();
                                    Resource res = noteStore.getResourceByHash(token, item.url, id, true, false, false);

                                    // hex-encode the resource hash
                                    StringBuffer idEncoded = new StringBuffer();
                                    for (int i = 0; i < id.length; i++) {
                                        // Masking with 0xFF removes sign extension and the loop
                                        // adds leading zeros, so bytes 0x0A and 0xFF give "0aff".
                                        // This matches the form of the hash attribute that is
                                        // searched for below.
                                        String s = Integer.toHexString(0xFF & id[i]);
                                        while(s.length() < 2){
                                            s = "0" + s;
                                        }
                                        idEncoded.append(s);
                                    }

                                    // save the resource data to a file
                                    File resourceFile = new File(resourceDir, idEncoded.toString());
                                    BufferedOutputStream resourceStream = null;
                                    try {
                                        byte[] resourceBytes = res.getData().getBody();

                                        resourceStream = new BufferedOutputStream(new FileOutputStream(resourceFile));
                                        resourceStream.write(resourceBytes);
                                        resourceStream.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A failed write skips the path rewrite for this resource,
                                        // after finally has closed the stream, so its element
                                        // keeps the hash attribute.
                                        continue;
                                    } finally {
                                        if (resourceStream != null) {
                                            try {
                                                resourceStream.flush();
                                                resourceStream.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // change path to resources
                                    java.util.regex.Matcher matcher =
                                            Pattern.compile("hash=\"" + idEncoded + "\"").matcher(content);
                                    if (matcher.find() && res.isSetMime()) {
                                        String mime = res.getMime();
                                        // The query carries the original file name and MIME type
                                        // along with the local path, so a handler of the link can
                                        // recover both.
                                        Uri uri = Uri.parse(resourceFile.getAbsolutePath() + "?file_name=" + Uri.encode(res.getAttributes().getFileName()) + "&content_type=" + Uri.encode(mime));
                                        if (mime.contains("image")) {
                                            // quoteReplacement keeps any $ or \ in the path from
                                            // being read as group references. Clicking the image
                                            // navigates to the URI; the src shows the saved file.
                                            content = matcher.replaceAll(java.util.regex.Matcher.quoteReplacement("onclick=\"location='" + scriptAttributeString(uri.toString()) + "'\" src=\"file://" + resourceFile.getAbsolutePath() + "\""));
                                        } else {
                                            // The offset is taken before replacing. The text
                                            // before the first match does not change, so this
                                            // offset still marks the start of the rewritten
                                            // element.
                                            int start = matcher.start();
                                            content = matcher.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");

                                            boolean sendToOwnApp = false;
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType(mime);
                                            // Checks whether an activity in this app's own package
                                            // accepts ACTION_SEND for this MIME type. Only then is
                                            // the file name made a clickable link.
                                            List<ResolveInfo> resolveInfos = hostActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                            for (int i = 0; i < resolveInfos.size(); i++) {
                                                ResolveInfo resolveItem = resolveInfos.get(i);
                                                if (resolveItem.activityInfo != null && resolveItem.activityInfo.packageName.startsWith(hostActivity.getPackageName())) {
                                                    sendToOwnApp = true;
                                                    break;
                                                }
                                            }

                                            // Finds the end of the rewritten tag, and also skips a
                                            // closing img tag right after it, so the name goes
                                            // after the whole element.
                                            int closeIndex = content.indexOf(">", start) + 1;
                                            if (content.startsWith("</img>", closeIndex)) {
                                                closeIndex += "</img>".length();
                                            }
                                            StringBuilder builder = new StringBuilder(content);
                                            String link = "<a onclick=\"location='" + scriptAttributeString(uri.toString()) + "'\">";
                                            if (sendToOwnApp) {
                                                builder.insert(closeIndex, link);
                                            }
                                            String resourceName = "<b>" + TextUtils.htmlEncode(String.valueOf(res.getAttributes().getFileName())) + "</b>";
                                            // Everything is inserted at one point. With link
                                            // length L and name length N, the link goes at
                                            // closeIndex, the name at closeIndex + L, and the
                                            // closing anchor at closeIndex + L + N.
                                            builder.insert(sendToOwnApp ? closeIndex + link.length() : closeIndex, resourceName);
                                            if (sendToOwnApp) {
                                                builder.insert(closeIndex + link.length() + resourceName.length(), "</a>");
                                            }
                                            content = builder.toString();
                                        }
                                    }
                                } catch (OutOfMemoryError er) {
                                    er.printStackTrace();
                                }
                            }
                        }

                        Intent intent = new Intent();
                        intent.putExtra("evernote_name", item.title);
                        intent.putExtra("evernote_content", content);
                        intent.putExtra("type", "evernote");
                        intent.setClass(hostActivity, ActivityEvernoteBrowse.class);
                        startActivity(intent);
                    }
                } catch (OutOfMemoryError er) {
                    // Failures of the whole note are mapped to messages: out of memory, network
                    // transport, and anything else as a general service error. None of them starts
                    // the browse activity.
                    hasPendingError = true;
                    errorMessageId = R.string.error_out_of_memory_page_size_too_large;
                    er.printStackTrace();
                } catch (TTransportException te) {
                    hasPendingError = true;
                    errorMessageId = R.string.error_network;
                    te.printStackTrace();
                } catch (Exception e) {
                    hasPendingError = true;
                    errorMessageId = R.string.error_evernote;
                    e.printStackTrace();
                }

                // Always posted, so the progress message is dismissed whether the note opened or
                // failed.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hostActivity.dismissProgress();
                        if (hasPendingError) {
                            hostActivity.showErrorRes(errorMessageId);
                        }
                        hasPendingError = false;
                    }
                });
            }
        };
        loaderThread.start();
    }

    /**
     * Fills fileList and childMap for one level, leaving them unchanged after a cancel. Errors
     * inside are caught here and shown as a single row carrying the network error text, so they do
     * not reach loadFiles' handler.
     */
    protected void loadNotes(String guid) {
        try {
            String token = getSession().getAuthToken();
            // Notebooks are listed only at the root with no filter. A filter ignores guid and
            // searches all notes.
            if (guid.equals("root") && (textFilter == null || textFilter.length() == 0)) {
                List<Notebook> notebooks = getSession().getClientFactory().createNoteStoreClient().getClient().listNotebooks(token);

                for (Notebook notebook : notebooks) {
                    if (loadCancelled()) {
                        return;
                    }

                    // Notebooks for which isSetStack() is true appear only under a group entry named by
                    // getStack(). The group entry is added once, and its children are collected in
                    // childMap under the same name used as its title.
                    if (!notebook.isSetStack()) {
                        // An unstacked notebook becomes a top-level row. Its guid becomes the new
                        // currentDir when it is clicked.
                        fileList.add(new FileEntry(notebook.getGuid(), notebook.getName(), 12));
                    } else {
                        String folder = notebook.getStack();
                        FileEntry parent = new FileEntry("", folder, 11);
                        if (!fileList.contains(parent)) {
                            fileList.add(parent);
                        }
                        if (!childMap.containsKey(folder)) {
                            childMap.put(folder, new ArrayList<FileEntry>(Arrays.asList(new FileEntry(notebook.getGuid(), notebook.getName(), 13))));
                        } else {
                            childMap.get(folder).add(new FileEntry(notebook.getGuid(), notebook.getName(), 13));
                        }
                    }
                }

            } else {
                NotesMetadataResultSpec metadataResultSpec = new NotesMetadataResultSpec();
                metadataResultSpec.setIncludeTitle(true);
                NoteFilter noteFilter = new NoteFilter();
                if (textFilter != null && textFilter.length() > 0) {
                    // Matches notes whose titles contain words starting with the filter text,
                    // across every notebook.
                    noteFilter.setWords("intitle:" + textFilter + "*");
                } else {
                    noteFilter.setNotebookGuid(guid);
                }
                NotesMetadataList metadataList;
                int offset = 0;
                // Notes are requested 10 at a time from offset 0, and the offset advances by each
                // page's getNotesSize() until getTotalNotes() no longer exceeds it.
                do {
                    metadataList = getSession().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(token, noteFilter, offset, 10, metadataResultSpec);
                    for (NoteMetadata note : metadataList.getNotes()) {
                        if (loadCancelled()) {
                            return;
                        }
                        fileList.add(new FileEntry(note.getGuid(), note.getTitle(), 10));
                    }

                    offset += metadataList.getNotesSize();
                } while (metadataList.getTotalNotes() > offset);
            }
        } catch (Exception e) {
            // After a cancel the error row is not added, since a newer load owns the lists.
            if (!loadCancelled()) {
                fileList.add(new FileEntry("", (hostActivity.getResources().getString(R.string.error_network)), ""));
            }
            e.printStackTrace();
        }
    }

    /**
     * True only when called on a CancelableThread whose flag is set. On the UI thread or a plain
     * thread it is always false.
     */
    private boolean loadCancelled() {
        Thread current = Thread.currentThread();
        return current instanceof CancelableThread && ((CancelableThread) current).cancelled;
    }

    /**
     * Escapes a value for a single-quoted JavaScript string inside a double-quoted HTML attribute.
     * Backslashes are doubled first so the later escapes are not doubled again; HTML encoding is
     * applied last. For example, it's becomes it\'s and then it\&#39;s.
     */
    private static String scriptAttributeString(String value) {
        // U+2028 and U+2029 end a line in a JavaScript string literal just as \n and \r do, so
        // they are escaped as well.
        String escaped = value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        return TextUtils.htmlEncode(escaped);
    }

    /**
     * Cancellation is cooperative. cancel only sets the volatile flag, which the running code has
     * to check itself, so the thread is not interrupted.
     */
    protected class CancelableThread extends Thread {

        protected volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }
}
