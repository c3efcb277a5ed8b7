/*
 * Singleton client for the Gmail REST API that signs every request with a stored bearer token and
 * turns JSON replies into simple inner data classes. It lists labels, pages through thread ids for
 * a label filter, batches thread metadata into one multipart request to build list summaries,
 * loads full thread messages, and downloads attachments into the app cache directory. The access
 * token must be set before any call, setLabelIds must run before loadThreadIds to reset paging,
 * and the account address is fetched once and cached for later summary calls. Every failure
 * surfaces as GmailException, with HTTP 401 raised as the GmailAuthException subclass.
 */
package com.torrofen.printhand.gmail;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Pair;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Base64Decoder;
import com.torrofen.printhand.util.Base64DecoderException;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.happy2print.premium.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the token, the label filter and the paging cursor, so every caller
 * that pages threads moves the same cursor.
 */
public class Gmail {
	/**
	 * Created eagerly; the private constructor below leaves getInstance as the only way to reach
	 * it.
	 */
	private static Gmail instance = new Gmail();
	
	/**
	 * Read at request time by each method, so a token set later applies to the next request; while
	 * unset the header is sent as "Bearer null".
	 */
	private String accessToken;
	/**
	 * Filled lazily by the first fetchThreadSummaries call and reused afterwards to show the
	 * user's own address as the localized "me" label.
	 */
	private String accountEmail;
	
	/**
	 * Appended as repeated labelIds parameters by loadThreadIds, which iterates it directly and so
	 * needs setLabelIds to have run first.
	 */
	private String[] labelIds; 
	/**
	 * Cursor from the last nextPageToken; null makes loadThreadIds request the first page.
	 */
	private String pageToken;
	/**
	 * Starts false, so loadThreadIds returns an empty array without any request until setLabelIds
	 * has run.
	 */
	public boolean hasMorePages;
	
	public static Gmail getInstance() {
		return instance;
	}
	
	private Gmail() {}

	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	// Map of labels id -> name
	public Map<String, String> getLabels() throws GmailException {				
		// A HashMap, so iteration order does not follow the order the server listed the labels in.
		Map<String, String> result = new HashMap<String, String>();
						
		// The fields parameter (with %2C as an encoded comma) trims each label down to its id and
		// name.
		String url = "https://www.googleapis.com/gmail/v1/users/me/labels?fields=labels(id%2Cname)";
		
		Pair<Integer, String> response;
		try {
			response = httpGet(url);
		} catch(IOException e) {
			throw new GmailException(e);
		}
		int statusCode = response.first;
		String message = response.second;
		
		if(statusCode == 200) {
			JSONArray labels;
			JSONObject labelJson;
			String id;
			String name;
			try {
				labels = new JSONObject(message).getJSONArray("labels");
				for(int i=0; i<labels.length(); i++) {
					labelJson = labels.getJSONObject(i);
					id = labelJson.getString("id");
					name = labelJson.getString("name");
					// The CHAT label is left out; a repeated id would overwrite the earlier name.
					if(!"CHAT".equals(id)) {
						result.put(id, name);
					}
					
				}
			} catch (JSONException e) {
				throw new GmailException(e);
			}
		} else {
			// Same error pattern as the other request methods: 401 becomes GmailAuthException,
			// which callers can catch separately, and any other non-200 status a plain
			// GmailException with the body text.
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + message);
			}
			throw new GmailException("HTTP error " + statusCode + " " + message);
		}
		
		return result;
	}
	
	/**
	 * Starting a new filter drops the old cursor and re-enables paging, so the next loadThreadIds
	 * starts at the first page.
	 */
	public void setLabelIds(String[] labelIds) {
		pageToken = null;
		this.labelIds = labelIds;
		hasMorePages = true;
	}
	
	/**
	 * Returns up to count thread ids for the next page and advances pageToken; once the last page
	 * has been read it returns an empty array without a request.
	 */
	public String[] loadThreadIds(int count) throws GmailException {
		String[] result = new String[0];
		if(!hasMorePages) {
			return result;
		}
		
		// https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid&labelIds=IMPORTANT&labelIds=STARRED&pageToken=00218245090953785320&maxResults=20
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid");
		if(pageToken != null) {
			urlBuilder.append("&pageToken=").append(pageToken);
		}
		// Label ids are appended as they are, without URL encoding.
		for(String labelId : labelIds) {
			urlBuilder.append("&labelIds=").append(labelId);
		}
		// For example count 20 with labels IMPORTANT and STARRED on a first call gives
		// "...&labelIds=IMPORTANT&labelIds=STARRED&maxResults=20".
		urlBuilder.append("&maxResults=").append(count);
		
		Pair<Integer, String> response;
		try {
			response = httpGet(urlBuilder.toString());
		} catch(IOException e) {
			throw new GmailException(e);
		}
		int statusCode = response.first;
		String message = response.second;
		
		if(statusCode == 200) {
			JSONObject json;
			JSONArray threads = null;
			try {
				json = new JSONObject(message);
			} catch (JSONException e) {
				throw new GmailException(e);
			}
			// A reply without nextPageToken is the last page: the cursor is cleared and
			// hasMorePages turns false, but this page's ids are still returned.
			try {
				pageToken = json.getString("nextPageToken");
			} catch (JSONException e) {
				pageToken = null;
				hasMorePages = false;
			}
			// A reply without a threads array, as for a filter with no matches, leaves threads
			// null and the result empty.
			try {
				threads = json.getJSONArray("threads");				
			} catch (JSONException e) {			
			}
			try {
				if(threads != null) {
					result = new String[threads.length()];
					for(int i=0; i<threads.length(); i++) {
						result[i] = threads.getJSONObject(i).getString("id");
					}
				}
			} catch (JSONException e) {
				throw new GmailException(e);
			}
		} else {
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + message);
			}
			throw new GmailException("HTTP error " + statusCode + " " + message);
		}
		
		return result;
	}
	
	/**
	 * Requests metadata for every given thread in one multipart batch POST and returns one
	 * ThreadSummary per response part, matched to threadIds by position.
	 */
	public ThreadSummary[] fetchThreadSummaries(String[] threadIds) throws GmailException {
		// The first call costs an extra profile request and fails with its exception if that
		// request fails.
		if(accountEmail == null) {
			accountEmail = fetchAccountEmail(); 
		}
		
		// A transport of its own instead of httpGet, because this is a POST carrying a multipart
		// body.
		HttpTransportBase httpTransport = HttpTransportBase.createTransport(null);
		httpTransport.setTimeout(15 * 1000);	// timeout 15 seconds
		httpTransport.addHeader("Accept-Encoding", "gzip"); // gzip compression
		httpTransport.setUserAgent(PrintHand.getUserAgent() + " (gzip)"); // append gzip to user agent
		
		// Delimiter between request parts; it must not occur inside any part.
		String BOUNDARY = "U920kaaslKHkjsad3";
		String boundary = "--" + BOUNDARY;
		
		StringBuilder postData = new StringBuilder();
		// The body opens with a delimiter and each part is followed by one, so two ids give
		// delimiter, part, delimiter, part, delimiter.
		postData.append(boundary).append("\r\n");		
		
		httpTransport.addHeader("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
		httpTransport.addHeader("Authorization", "Bearer " + accessToken);
		
		for(String threadId : threadIds) {		
			postData.append("Content-Type: application/http\r\n");
			// Each part is tagged with a Content-ID built from its thread id.
			postData.append("Content-ID: thread").append(threadId).append("\r\n");
			postData.append("\r\n");
			postData.append("GET /gmail/v1/users/me/threads/").append(threadId);
			// format=metadata with only these four headers, and fields limited to each message's
			// labelIds and payload headers, keeps the batch reply small.
			postData.append("?metadataHeaders=From&metadataHeaders=Content-Type&metadataHeaders=Date&metadataHeaders=Subject&format=metadata&fields=messages(labelIds%2Cpayload%2Fheaders)");
			postData.append("\r\n");
			postData.append("\r\n");
			postData.append(boundary).append("\r\n");
		}
		
		httpTransport.setRequestBody(postData.toString().getBytes());
		
		try {
			httpTransport.post("https://www.googleapis.com/batch");
		} catch(IOException e) {
			throw new GmailException(e);
		}
		httpTransport.logResponse();
		int statusCode = httpTransport.getStatusCode();
		
		String httpResponse;
		
		if(statusCode == 200) {
			GZIPInputStream gzip;
			try {				
				// The reply is read as gzip because gzip was requested; a body without a gzip
				// header makes the constructor throw, which is wrapped here.
				gzip = new GZIPInputStream(httpTransport.getResponseStream());
			} catch(Exception e) {
				throw new GmailException(e);
			}					
			BufferedReader reader = new BufferedReader(new InputStreamReader(gzip));
			String line = null;
			StringBuilder sb = new StringBuilder();
			try {
					// readLine drops line breaks, so the whole multipart reply becomes one string;
					// the parsing below relies only on boundaries and braces.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
			} catch (IOException e) {
					e.printStackTrace();
					httpTransport.closeConnection();
					throw new GmailException(e);
			} finally {
				try {
						gzip.close();
				} catch (IOException e) {
						e.printStackTrace();
				}
			}
			httpResponse = sb.toString();		
		} else {
			httpResponse = httpTransport.getResponseMessage();
		}
		// The content type is read before the connection closes because it carries the reply's own
		// boundary.
		String contentType = httpTransport.getContentType();
		httpTransport.closeConnection();
		
			if (statusCode == 200) {
				// The reply uses its own boundary; for example "multipart/mixed; boundary=batch_x"
				// gives the delimiter "--batch_x".
				String BOUNDARY_WITH_RESPONSE = contentType.split("boundary=")[1];
				boundary = "--" + BOUNDARY_WITH_RESPONSE;

				// Splitting yields a preamble before the first delimiter, one piece per part, and
				// a trailing piece after the last delimiter, which is why the first and last
				// pieces are dropped.
				String[] httpResponses = httpResponse.split(boundary);
				if (httpResponses.length < 2) {
					throw new GmailException("httpResponses.length < 2");
				}

				// For three threads the split gives five pieces, so messages has length 3 and
				// takes pieces 1 to 3.
				String[] messages = new String[httpResponses.length - 2];
				for (int i = 1; i < httpResponses.length-1; i++) {
					// Each part's JSON is cut out as the text from its first '{' to its last '}',
					// which drops the part's HTTP status line and headers.
					messages[i-1] = httpResponses[i].substring(httpResponses[i].indexOf('{'),
							httpResponses[i].lastIndexOf('}') + 1);
				}

				
				ThreadSummary[] summaries = new ThreadSummary[messages.length];
				for (int i = 0; i < summaries.length; i++) {
					summaries[i] = new ThreadSummary();
				}
				
				for(int i=0; i<messages.length; i++) {
					String message = messages[i];
					ThreadSummary threadSummary = summaries[i];

					try {
						// Pairing by index assumes the response parts come back in request order.
						threadSummary.threadId = threadIds[i];
						
						JSONArray messagesJSONArray = new JSONObject(message).getJSONArray("messages");
						threadSummary.messageCount = messagesJSONArray.length();
						threadSummary.starred = false;
						threadSummary.unread = false;
						List<String> sendersList = new ArrayList<String>();
						List<String>labelIdsList = new ArrayList<String>();
						
						// The subject comes from the first message and the date from the last,
						// while senders, labels and attachment flags gather across all messages.
						for(int j=0; j<threadSummary.messageCount; j++) {
							JSONObject messageJSONObject = messagesJSONArray.getJSONObject(j);
							
							{
								JSONArray labelIdsJSONArray = messageJSONObject.getJSONArray("labelIds");
								for(int k=0; k<labelIdsJSONArray.length(); k++) {
									String labelId = labelIdsJSONArray.getString(k);
									// Labels are merged without duplicates in order of first
									// appearance; STARRED or UNREAD on any single message marks
									// the whole thread.
									if(!labelIdsList.contains(labelId)) {
										labelIdsList.add(labelId);
									}
									if(labelId.equals("STARRED")) {
										threadSummary.starred = true;
									}
									if(labelId.equals("UNREAD")) {
										threadSummary.unread = true;
									}
								}
							}
							
							JSONArray headersJSONArray = messageJSONObject.getJSONObject("payload").getJSONArray("headers");
							for(int k=0; k<headersJSONArray.length(); k++) {
								JSONObject headerJSONObject = headersJSONArray.getJSONObject(k);
								String headerName = headerJSONObject.getString("name");
								String headerValue = headerJSONObject.getString("value");
								// In a one-message thread j is both first and last, so that
								// message supplies both Subject and Date.
								if(j == 0 && "Subject".equalsIgnoreCase(headerName)) {
									threadSummary.subject = headerValue;
								} else if (j == threadSummary.messageCount - 1 && "Date".equalsIgnoreCase(headerName)) {
									try {
										threadSummary.date = DateUtils.parseDate(headerValue);
									} catch (DateParseException e) {
										// An unparseable Date header falls back to the epoch,
										// Date(0).
										threadSummary.date = new Date(0);
										e.printStackTrace();
									}
								} else if ("From".equalsIgnoreCase(headerName)) {
									String senderName = "";
									// For a value "Name <addr>" the name is the text before " <"
									// and the address the text between " <" and ">".
									int openBracket = headerValue.indexOf(" <");
									if(openBracket != -1) {
										int closeBracket = headerValue.indexOf(">");
										if(closeBracket != -1) {
									    	// With "Name <addr>", openBracket points at the space,
									    	// so substring(0, openBracket) is "Name" and
									    	// substring(openBracket + 2, closeBracket) is "addr".
									    	if(closeBracket > openBracket + 1) {
									    		senderName = headerValue.substring(0, openBracket);
										    	headerValue = headerValue.substring(openBracket + 2, closeBracket);	    		
									    	}
										}
									}
									// The user's own address becomes the localized "me" string;
									// otherwise a display name is preferred, and a bare value is
									// kept as it is.
									if(headerValue.equals(accountEmail)) {
										headerValue = PrintHand.getContext().getResources().getString(R.string.label_me);
									} else if(!senderName.equals("")) {
										headerValue = senderName;
									}
									// Each sender is listed once, in order of first appearance.
									if(!sendersList.contains(headerValue)) {
										sendersList.add(headerValue);
									}
			
								} else if ("Content-Type".equalsIgnoreCase(headerName)) {
									// A multipart/mixed Content-Type on any message marks the
									// thread as having an attachment.
									if(headerValue.contains("multipart/mixed")) {
										threadSummary.hasAttachment = true;
									}								
								}
							}
						}
						// For senders "me" and "Name" in a three-message thread this yields "me,
						// Name (3)"; one message from one sender yields "Name " with a trailing
						// space.
						StringBuilder senders = new StringBuilder();
						if(sendersList.size() != 0) {
							senders.append(sendersList.get(0));
							for(int j=1; j<sendersList.size(); j++) {
								senders.append(", ").append(sendersList.get(j));
							}
							senders.append(" ");
						}						
						if(threadSummary.messageCount > 1) {
							senders.append("(").append(threadSummary.messageCount).append(")");	
						}
						threadSummary.senders = senders.toString();
						threadSummary.labelIds = labelIdsList.toArray(new String[labelIdsList.size()]); 
						
					} catch (JSONException e) {
						throw new GmailException(e);
					}
				}
			
			return summaries;
			
		} else {
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + httpResponse);
			}
			throw new GmailException("HTTP error " + statusCode + " " + httpResponse);
		}
	}
	
	/**
	 * Walks the MIME tree depth first, appending attachments and decoded bodies to the message in
	 * the order the parts appear.
	 */
	private void parseMessagePart(Message2 message, JSONObject part) throws JSONException, Base64DecoderException {
		String mimeType = part.getString("mimeType");
		
		// Any mimeType containing "multipart" is recursed into and must carry a "parts" array, or
		// a JSONException is thrown.
		if(mimeType.contains("multipart")) {
			// recurse into sub-part			
			JSONArray messagePartsJSONArray = part.getJSONArray("parts");			
			for(int k=0; k<messagePartsJSONArray.length(); k++) {
				JSONObject messagePartJSONObject = messagePartsJSONArray.getJSONObject(k);
				parseMessagePart(message, messagePartJSONObject);
			}
		} else {
			// Searching for attachments
			String filename = part.getString("filename");
			// A non-empty filename marks an attachment even when the part is text, so such parts
			// never become bodies.
			if(filename != null && ! filename.equals("")) {
				// It is attachment
				Attachment attachment = new Attachment();
				attachment.messageId = message.id; 			
				// Only the attachment id and size are kept here; downloadAttachment fetches the
				// content later.
				attachment.attachmentId = part.getJSONObject("body").getString("attachmentId");
				attachment.size = part.getJSONObject("body").getInt("size");
				attachment.mimeType = part.getString("mimeType");
				attachment.filename = part.getString("filename");
				
				JSONArray headers = part.getJSONArray("headers");
				for (int k = 0; k < headers.length(); k++) {
					JSONObject headerJSONObject = headers.getJSONObject(k);
					String headerName = headerJSONObject.getString("name");
					if ("Content-ID".equalsIgnoreCase(headerName)) {
						attachment.contentId = headerJSONObject.getString("value");
						// Surrounding characters are stripped, so "<img1>" becomes "img1"; values
						// of two characters or fewer are kept unchanged, and only the first
						// Content-ID header is used.
						if (attachment.contentId.length() > 2) {
							attachment.contentId = attachment.contentId.substring(1, attachment.contentId.length() - 1);
						}
						break;
					}
				}
				
				message.attachments.add(attachment);
			} else {
				// Some body
				if(mimeType.equals("text/html")) {			
					// The body data is decoded with Base64Decoder and turned into a String with
					// the platform default charset.
					byte[] bytesBase64 = part.getJSONObject("body").getString("data").getBytes();
					byte[] bytes = Base64Decoder.decode(bytesBase64);
					String text = new String(bytes);															
					message.htmlBodies.add(text);
				} else if (mimeType.equals("text/plain")) {
					byte[] bytesBase64 = part.getJSONObject("body").getString("data").getBytes();
					byte[] bytes = Base64Decoder.decode(bytesBase64);
					String text = new String(bytes);
					// Line breaks become <br /> so plain text can be shown like HTML; "\r\n" comes
					// first in the alternation, so a CRLF pair yields a single tag.
					message.textBodies.add(text.replaceAll("(\r\n|\n)", "<br />"));					
				}
			}						
		}	
	}
	
	/**
	 * Fetches one thread in full format and builds a Message2 per message in response order,
	 * including bodies, recipients and inline images downloaded during the call.
	 */
	public Message2[] getThreadMessages(String threadId) throws GmailException {
		Pair<Integer, String> response;
		try {
			response = httpGet("https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId + "?fields=messages(id%2ClabelIds%2Cpayload%2Csnippet)&format=full");
		} catch(IOException e) {
			throw new GmailException(e);
		}
		int statusCode = response.first;
		String message = response.second;
		
		if(statusCode == 200) {
			JSONArray messagesJSONArray;
			Message2[] result;
			try {
				messagesJSONArray = new JSONObject(message).getJSONArray("messages");
				result = new Message2[messagesJSONArray.length()];
				
				for(int i=0; i<messagesJSONArray.length(); i++) {
					result[i] = new Message2();
					JSONObject messageJSONObject = messagesJSONArray.getJSONObject(i);
					result[i].id = messageJSONObject.getString("id");
					JSONArray labelIdsJSONArray = messageJSONObject.getJSONArray("labelIds");
					result[i].starred = false;
					result[i].unread = false;					
					for(int j=0; j<labelIdsJSONArray.length(); j++) {
						String labelId = labelIdsJSONArray.getString(j);
						if("STARRED".equals(labelId)) {
							result[i].starred = true;
						}
						if("UNREAD".equals(labelId)) {
							result[i].unread = true;
						}
					}
					// The snippet is passed through Html.fromHtml, which turns HTML entities into
					// plain characters.
					result[i].snippet = Html.fromHtml(messageJSONObject.getString("snippet")).toString();
					JSONObject payload = messageJSONObject.getJSONObject("payload");
					
					JSONArray headers = payload.getJSONArray("headers");
					// Recipients default to empty arrays, so a missing To, Cc or Bcc header never
					// leaves null.
					result[i].to = new String[0];
					result[i].cc = new String[0];
					result[i].bcc = new String[0];
					for(int j=0; j<headers.length(); j++) {
						JSONObject headerJSONObject = headers.getJSONObject(j);
						String headerName = headerJSONObject.getString("name");
						if("Date".equalsIgnoreCase(headerName)) {
							try {
								result[i].date = DateUtils.parseDate(headerJSONObject.getString("value"));
							} catch (DateParseException e) {
								result[i].date = new Date(0);
								e.printStackTrace();
							}						
						}
						if("From".equalsIgnoreCase(headerName)) {
							result[i].from = headerJSONObject.getString("value");							
						}
						if("To".equalsIgnoreCase(headerName)) {
							// Addresses are split on a comma followed by a space.
							result[i].to = headerJSONObject.getString("value").split(", ");					
						}
						if("Cc".equalsIgnoreCase(headerName)) {
							result[i].cc = headerJSONObject.getString("value").split(", ");					
						}
						if("Bcc".equalsIgnoreCase(headerName)) {
							result[i].bcc = headerJSONObject.getString("value").split(", ");					
						}
					}
					
					// A single-part payload has no "parts" array, and the JSONException is only
					// logged; a JSONException thrown inside parseMessagePart lands here too and
					// skips the remaining parts.
					try {
						JSONArray messagePartsJSONArray = payload.getJSONArray("parts");
						for (int j = 0; j < messagePartsJSONArray.length(); j++) {
							JSONObject messagePartJSONObject = messagePartsJSONArray.getJSONObject(j);
							parseMessagePart(result[i], messagePartJSONObject);
						}
					} catch(JSONException e) {
						Log.d("gmail", "no parts");
					}
					
					// A single-part message carries its data directly in the payload body; a
					// multipart payload falls to the else branch and is logged only when its size
					// is non-zero.
					try {
						String body = payload.getString("mimeType");
						JSONObject bodyJson = payload.getJSONObject("body");
						if(body.equals("text/html")) {							
							byte[] bytesBase64 = bodyJson.getString("data").getBytes();
							byte[] bytes = Base64Decoder.decode(bytesBase64);
							result[i].htmlBodies.add(new String(bytes));
						}
						else if (body.equals("text/plain")) {
							byte[] bytesBase64 = bodyJson.getString("data").getBytes();
							byte[] bytes = Base64Decoder.decode(bytesBase64);
							String text = new String(bytes);
							result[i].textBodies.add(text.replaceAll("(\r\n|\n)", "<br />"));
						}
						else {
							int size = bodyJson.getInt("size");
							if(size != 0) {
								Log.d("gmail", "body: " + body + " size: " + size);
							}
						}
					} catch(JSONException e) {
						Log.d("gmail", "no body");
					}
					
					// The shown body is the first HTML body, else the first text body, else an
					// empty string.
					if(result[i].htmlBodies.size() != 0) {
						result[i].body = result[i].htmlBodies.get(0);
					} else if(result[i].textBodies.size() != 0) {
						result[i].body = result[i].textBodies.get(0);
					} else {
						result[i].body = "";
					}

					// Download inline attachments referenced by cid: and link them to the local files
					if(DeviceUtils.isFroyoOrLater()) {
						for(Attachment att : result[i].attachments) {
							String cid = "cid:" + att.contentId;
							if(result[i].body.contains(cid)) {
								// Runs synchronously with no listener, and already cached files
								// are not fetched again.
								downloadAttachment(att, null);
								result[i].body = result[i].body.replace(cid, "file://" + getAttachmentPath(att));
							}
						}
					}
				}
				return result;
			} catch (JSONException e) {
				throw new GmailException(e);
			} catch (Base64DecoderException e) {
				throw new GmailException(e);
			}
		} else {
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + message);
			}
			throw new GmailException("HTTP error " + statusCode + " " + message);
		}
	}	
	
	/**
	 * Builds cache/gmail/<messageId>/<name> without creating it; getName keeps only the last path
	 * element, so "a/b.pdf" gives "b.pdf".
	 */
	public String getAttachmentPath(Attachment attachment) {
		File dir = StorageUtils.getCacheDir(PrintHand.getContext(), false, false);
		String name = new File(attachment.filename).getName();
		return dir.getAbsolutePath() + "/gmail/" + attachment.messageId + "/" + name;
	}
	
	/**
	 * Only whether a file exists at that path is checked; its size is not compared.
	 */
	public boolean isAttachmentCached(Attachment attachment) {
		File file = new File(getAttachmentPath(attachment));
		return file.exists();
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void downloadAttachment(Attachment attachment, ProgressListener listener) throws GmailException {
		if(isAttachmentCached(attachment)) {
			return;
		}

		HttpTransportBase httpTransport = HttpTransportBase.createTransport(null);
		httpTransport.setTimeout(15 * 1000); // timeout 15 seconds
		httpTransport.addHeader("Accept-Encoding", "gzip"); // gzip compression
		httpTransport.setUserAgent(PrintHand.getUserAgent() + " (gzip)"); // append gzip to
																// user agent
		httpTransport.addHeader("Authorization", "Bearer " + accessToken);

		String url = "https://www.googleapis.com/gmail/v1/users/me/messages/" + attachment.messageId + "/attachments/" + attachment.attachmentId;

		try {
			httpTransport.get(url);
		} catch(IOException e) {
			throw new GmailException(e);
		}
		httpTransport.logResponse();
		int statusCode = httpTransport.getStatusCode();
		String message = httpTransport.getResponseMessage();
		if(statusCode == 200) {
			GZIPInputStream gzip = null;
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				gzip = new GZIPInputStream(httpTransport.getResponseStream());
				byte[] buffer = new byte[1024]; 
				int read = 0;
				int written = 0;
				int skip = 0;
				
				// size to progress bar
				int n;
				// Loops until 50 decompressed bytes are in the buffer or the stream ends, because
				// a single read may return fewer.
				while(read < 50 && (n = gzip.read(buffer, read, 50 - read)) != -1) {
					read += n;
				}
				String first50chars = new String(buffer, 0, read);
				// Adding 8 skips the literal `"size": `, and the number runs up to the first
				// comma, so the reply must begin with the size field inside its first 50 bytes.
				int startSizePositionValue = first50chars.indexOf("\"size\": ") + 8;
				int bytesBase64 = Integer.parseInt(first50chars.substring(startSizePositionValue, first50chars.indexOf(',')));
				// For a size of 3000, bytesMax is 3990, the denominator for the first 90 percent.
				int bytesMax = (int) (bytesBase64 * 1.33);
				
				// Every download reuses the same "gmailTmp" file in the cache directory.
				File fileTmp = new File(StorageUtils.getCacheDir(PrintHand.getContext(), false, false), "gmailTmp");
				fos = new FileOutputStream(fileTmp);
				// Adding 9 skips the literal `"data": ` and the opening quote, so the bytes after
				// it in the first 50 are the start of the encoded data.
				int startDataPosition = first50chars.indexOf("\"data\": ") + 9;
				written += read - startDataPosition;
				fos.write(buffer, startDataPosition, read - startDataPosition);
				if(listener != null) {
					// For example 1995 bytes written of 3990 reports 45.
					listener.onProgress(written * 90 / bytesMax);
				}
								
				boolean isFinished = false; 
				
				while(true) {
					read = gzip.read(buffer);					
					if(read == -1) {
						break;
					}
					// A chunk counts as the end only by its last byte: a newline trims 4, 2 or 1
					// bytes depending on what precedes it, a quote trims 1, and a brace trims 3,
					// so only the data value reaches the file.
					if(buffer[read - 1] == '\n') {
						// end of response
						if(read > 1) {
							if(buffer[read - 2] == '}') {
								skip = 4;
							} else {
								skip = 2;
							}
						} else {
							skip = 1;
						}
						read -= skip;
						isFinished = true;
					} else if(buffer[read - 1] == '"') {
						// end of data
						skip = 1;
						read -= skip;
						isFinished = true;
					} else if(buffer[read - 1] == '}') {
						// end of data
						skip = 3;
						read -= skip;
						isFinished = true;						
					}
					
					fos.write(buffer, 0, read);
					written += read;
					if(listener != null) {
						listener.onProgress(written * 90 / bytesMax);
					}
					
					if(isFinished) {
						break;
					}					
				}			
				// The temp file and the connection are closed before decoding so the file can be
				// reopened for reading.
				fos.close();
				httpTransport.closeConnection();
				
				// Parse the file and decode from base64 into final location
								
				is = new Base64InputStream(new FileInputStream(fileTmp), Base64.URL_SAFE);
				
				// The temp file is decoded with the URL_SAFE alphabet, and mkdirs creates the
				// gmail/<messageId> folders first.
				File file = new File(getAttachmentPath(attachment));
				file.getParentFile().mkdirs();

				fos = new FileOutputStream(file);				
				written = 0;
				while(true) {
					read = is.read(buffer);
					if(read == -1) {
						break;
					}
					written += read;
					fos.write(buffer, 0, read);
					if (listener != null) {
						// Decoding maps onto 90 to 100; for example 1500 decoded bytes with a size
						// of 3000 reports 95.
						listener.onProgress(written * 10 / bytesBase64 + 90);
					}
				}
				is.close();
				fos.close();
				
				// The temp file is deleted only on success; after a failure it stays until the
				// next download overwrites it.
				fileTmp.delete();								
			} catch (Exception e) {
				// Any failure closes the connection and is wrapped; the finally block then closes
				// each stream again, and closeQuietly accepts null or already closed streams.
				httpTransport.closeConnection();
				throw new GmailException(e);
			} finally {
				closeQuietly(gzip);
				closeQuietly(fos);
				closeQuietly(is);
			}
		} else {
			httpTransport.closeConnection();
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + message);
			}
			throw new GmailException("HTTP error " + statusCode + " " + message);
		}
	}
	
	/**
	 * One profile request; the caller stores the result in accountEmail.
	 */
	private String fetchAccountEmail() throws GmailException {
		Pair<Integer, String> response;
		try {
			response = httpGet("https://www.googleapis.com/gmail/v1/users/me/profile?fields=emailAddress"); 
		} catch(IOException e) {
			throw new GmailException(e);
		}		
		int statusCode = response.first;
		String message = response.second;
		
		if(statusCode == 200) {
			JSONObject json;
			String emailAddress = null;
			try {
				json = new JSONObject(message);
				emailAddress = json.getString("emailAddress");				
			} catch (JSONException e) {
				throw new GmailException(e);
			}
			return emailAddress; 
		} else {
			if(statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
				throw new GmailAuthException("HTTP error " + statusCode + " " + message);
			}
			throw new GmailException("HTTP error " + statusCode + " " + message);
		}
	}
	
	/**
	 * Shared GET helper returning the status and, on 200, the decompressed body text, otherwise
	 * the transport's response message; I/O failures propagate for callers to wrap.
	 */
	private Pair<Integer, String> httpGet(String url) throws IOException {
		HttpTransportBase httpTransport = HttpTransportBase.createTransport(null);
		httpTransport.setTimeout(15 * 1000);	// timeout 15 seconds
		httpTransport.addHeader("Accept-Encoding", "gzip"); // gzip compression
		httpTransport.setUserAgent(PrintHand.getUserAgent() + " (gzip)"); // append gzip to user agent
		httpTransport.addHeader("Authorization", "Bearer " + accessToken);
				
		httpTransport.get(url);
		
		httpTransport.logResponse();
		int statusCode = httpTransport.getStatusCode();
		String httpResponse = httpTransport.getResponseMessage();
					
		if (statusCode == 200) {					
			GZIPInputStream gzip;
			gzip = new GZIPInputStream(httpTransport.getResponseStream());								
			BufferedReader reader = new BufferedReader(new InputStreamReader(gzip));
			String line = null;
			StringBuilder sb = new StringBuilder();					
			try {
					// Lines are joined with no separator, which JSON parsing does not depend on.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
			} catch (IOException e) {
					e.printStackTrace();
					httpTransport.closeConnection();
					throw e;
			} finally {
				try {
						gzip.close();
				} catch (IOException e) {
						e.printStackTrace();
				}
			}
			httpResponse = sb.toString();
		}
		httpTransport.closeConnection();
		return new Pair<Integer, String>(statusCode, httpResponse);
	}
				
	/**
	 * Prints and swallows an IOException from close, and ignores null.
	 */
	private static void closeQuietly(Closeable c) {
		if(c != null) {
			try {
				c.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
				
	/**
	 * Row data for a thread list, filled by fetchThreadSummaries; as a non-static inner class each
	 * instance is bound to the Gmail instance.
	 */
	public class ThreadSummary {
		public String threadId;
		public String subject;
		public String senders;	// senders / number of messages in thread
		public Date date;	// newest message date
		public int messageCount;	// number of messages in thread
		public boolean starred;		
		public boolean unread;
		public boolean hasAttachment;
		/**
		 * The union of the label ids of all messages in the thread, without duplicates.
		 */
		public String[] labelIds; 
	}
	
	/**
	 * Full message built by getThreadMessages; body holds the chosen HTML or text body with cid:
	 * links rewritten to local file paths.
	 */
	public class Message2 {
		public String id;
		public String from;
		public String[] to;
		public String[] cc;
		public String[] bcc;
		public String snippet;
		public String body;
		public Date date;
		public boolean unread;
		public boolean starred;
        /**
         * Plain text bodies here already have their line breaks replaced by <br />.
         */
        public List<String> textBodies = new ArrayList<String>();
        public List<String> htmlBodies = new ArrayList<String>();
        public List<Attachment> attachments = new ArrayList<Attachment>();
	}
	
	public class Attachment {
		public String messageId;
		/**
		 * Stored without its surrounding angle brackets and matched against "cid:" links in the
		 * body.
		 */
		public String contentId;
		public String attachmentId;
		public String mimeType;
		public String filename;		
		public int size;    // body size in bytes
	}
	
	// Simple callback interface
	public interface ProgressListener {
		/**
		 * Called with 0 to 90 during download and 90 to 100 during decoding, as computed in
		 * downloadAttachment.
		 */
		void onProgress(int percentage);
	}
	
	/**
	 * Checked exception wrapping I/O, JSON and base64 failures as well as non-200 statuses.
	 */
	public class GmailException extends Exception {
		public GmailException(String message) {
			super(message);
		}

		public GmailException(Throwable e) {
			super(e);
		}
	}
	
	/**
	 * Thrown only when a request returns HTTP 401.
	 */
	public class GmailAuthException extends GmailException {
		public GmailAuthException(String message) {
			super(message);
		}
	}
}
