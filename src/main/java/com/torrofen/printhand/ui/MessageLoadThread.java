/*
 * Loads one page of messages from a folder on a background thread. It compares the folder's
 * message count with the number already shown and fetches up to five of the messages just older
 * than those. It sorts them newest first and fetches their flags and bodies. It then posts them to
 * the fragment's adapter and updates the footer and the list's visibility on the UI thread. When
 * it ends it clears the fragment's loaderThread.
 */
package com.torrofen.printhand.ui;

import android.view.View;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.Message;
import com.happy2print.premium.R;

import java.util.Arrays;
import java.util.Date;

class MessageLoadThread extends EmailListFragment.LoaderThread {
	final String folderName;
	final int alreadyLoaded;
	final EmailListFragment fragment;
	
	MessageLoadThread(EmailListFragment fragment, boolean cancelled, String folderName, int alreadyLoaded) {
		// The superclass is an inner class, so it needs the fragment as its enclosing instance.
		fragment.super(cancelled);
		this.fragment = fragment;
		this.folderName = folderName;
		this.alreadyLoaded = alreadyLoaded;
	}

	@Override
	public void run() {
		
		if (fragment.openingConversation || fragment.skipNextLoad) {
			fragment.skipNextLoad = false;
			return;
		}
		Folder folder = null;
		try {
			folder = fragment.mailAccount.getStore().getFolder(folderName);
			folder.open(Folder.OpenMode.READ_WRITE);
			
			int messagesInFolder = folder.getMessageCount();
			fragment.upToDate = messagesInFolder == alreadyLoaded;
			
			if (!fragment.upToDate ) {
				int messagesToLoad = (messagesInFolder - alreadyLoaded);
				int messagesToFetch = messagesToLoad >= 5 ? 5 : messagesToLoad; 
							
				// IMAP numbers run from 1, oldest first; with 23 messages and 10 loaded, toLoad is
				// 13 and the range is 9 to 13.
				final int loadStartImapStyle = messagesToLoad - messagesToFetch + 1;
				final int loadEndImapStyle = messagesToLoad;
				
				final Message[] messages = folder.getMessages(loadStartImapStyle, loadEndImapStyle, new Date(0), null);
				Arrays.sort(messages, fragment.new MessageUidComparator());
				FetchProfile fp = new FetchProfile();
				if (folder.supportsFetchingFlags()) {
					fp.add(FetchProfile.Item.FLAGS);
				}
				fp.add(FetchProfile.Item.BODY_SANE);
				
				folder.fetch(messages, fp, null);
				
				fragment.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						fragment.messageAdapter.addMessages(messages, alreadyLoaded);
					}
				});
			} else {
				folder.close();
			}
			
			fragment.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The footer goes away only once every message is loaded.
						if (fragment.upToDate) {
							fragment.listView.removeFooterView(fragment.statusFooter);
						}
					} catch (Exception e) {
						CrashReporter.report(e);
					}
					
					if (fragment.messageAdapter.isEmpty()) {
						fragment.listView.setVisibility(View.GONE);
					} else {
						fragment.listView.setVisibility(View.VISIBLE);
					}
					
				}
			});
			
		} catch (final Exception e) {
			e.printStackTrace();
			fragment.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					fragment.statusFooter.setText(fragment.hostActivity.getResources().getString(R.string.error_loading_conversation) + " " + e.getMessage());
				}
			});
		} finally {
			// The folder is closed here only when waitForLoader cancelled this thread.
			if (fragment.loaderThread != null && fragment.loaderThread.cancelled && folder != null) {
				folder.close();
			}
			fragment.loaderThread = null;
		}
	}
}
